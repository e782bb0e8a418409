/*
 * Robolectric tests of scanning a QR code from the main screen and of the video screen that a scan
 * or a direct navigation opens. scan() renders text into a QR bitmap, writes it as a PNG, moves it
 * into a camera folder named by a system property, then feeds the scanner activity's result back
 * into MainActivity. The video tests register the MediaStore provider below so a recording lands
 * in one cache file. They drive the player with taps on its top and bottom views and check speech
 * by counting the play calls that VoiceEngine records. Uploads arrive at the stub studio server
 * and are read back with allReceived.
 */
package app.alan.playground

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.view.View

import android.widget.TextView

import app.alan.playground.ui.main.MainFragmentDirections
import app.alan.playground.video.data.Item
import app.alan.playground.video.data.VideoConfig

import com.budiyev.android.codescanner.CodeScanner
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.valratro.alansdk.qr.QRScanActivity

import java.io.File
import java.net.ServerSocket

import kotlin.concurrent.thread

import nativelib.VoiceEngine

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class QrAndVideoJobsTest : HostTest() {
    /**
     * TemporaryFolder gives each test an empty folder, so frames and the camera folder never carry
     * over between tests.
     */
    @get:Rule
    val frames = TemporaryFolder()

    /**
     * Shows the camera stand-in a QR code of the text, once the user has left the scanner for a
     * moment and come back, and hands what the scanner returns back to the activity that opened it.
     */
    private fun scan(activity: MainActivity, text: String) {
        // encode scales the code to 300 by 300; each set bit of the matrix becomes a black pixel
        // and each clear bit a white one.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
        val image = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
        for (x in 0 until 300) for (y in 0 until 300) image.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        File(frames.root, "frame.png").outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val camera = frames.newFolder("camera")
        System.setProperty(CodeScanner.FRAMES_PROPERTY, camera.path)
        // Camera permission is granted before the tap, so the next started activity is the scanner
        // and not a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)

        activity.findViewById<View>(R.id.scan_button).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(QRScanActivity::class.java.name, request.intent.component!!.className)
        // The scanner goes through a pause and a resume before the PNG is renamed into its folder,
        // so it finds a complete frame only after coming back; its result code and intent are then
        // delivered to MainActivity.
        val scanner = Robolectric.buildActivity(QRScanActivity::class.java, request.intent).setup().pause().resume().get()
        File(frames.root, "frame.png").renameTo(File(camera, "frame.png"))
        waitUntil("the scanner to finish") { scanner.isFinishing }
        shadowOf(activity).receiveResult(request.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
    }

    @Test
    fun aScannedProjectJsonOpensThatProjectNamedByItsOptions() {
        val activity = start()

        // The shown name is the part of projectId before the slash, and the server gets a wss
        // scheme in the init call.
        scan(activity, """{"server":"studio.example.org","projectId":"qr-demo/stage"}""")

        waitUntil("the project screen") { activity.destination() == R.id.webViewFragment }
        waitUntil("the project's name") { activity.findViewById<TextView>(R.id.project_name).text == "qr-demo" }
        assertTrue(VoiceEngine.calls.contains("init wss://studio.example.org qr-demo/stage null android:alanplayground"))
    }

    @Test
    fun aBarcodeThatParsesToNothingOpensNothing() {
        val activity = start()

        // Plain words parse to no parameters, so the list stays.
        scan(activity, "just some words")
        settle()

        assertEquals(R.id.mainFragment, activity.destination())
    }

    @Test
    fun aVideoConfigThatFailsToDownloadOpensNothing() {
        val activity = start()

        // A URL barcode is read as a video config link; the stub serves nothing at this path, so
        // the download fails and nothing opens.
        scan(activity, studio.httpUrl() + "video/missing.json")
        settle(500)

        assertEquals(R.id.mainFragment, activity.destination())
    }

    /**
     * The device's media store, which Robolectric lacks: the inserted row is one file.
     */
    class MediaStore : ContentProvider() {
        override fun onCreate() = true
        /**
         * Every insert returns id 1 and every openFile opens the same cache file, so the saved
         * recording can be compared byte for byte with the upload.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, 1)
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 1
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(file(), ParcelFileDescriptor.parseMode(mode))
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun getType(uri: Uri): String = "video/mp4"
        fun file() = File(context!!.cacheDir, "recording.mp4")
    }

    private fun spoken(text: String) = VoiceEngine.calls.count { it.startsWith("callScript play {\"text\":\"$text\"}") }

    private fun waitForTheVideo(activity: MainActivity) {
        waitUntil("the video to be prepared") {
            // screen() can be null during navigation and the player may not exist yet; the safe
            // calls keep the condition false until the player reports STATE_READY.
            activity.screen()?.findViewById<PlayerView>(R.id.videoView)?.player?.playbackState == Player.STATE_READY
        }
    }

    /**
     * Taps record and answers the screen capture request.
     */
    private fun record(activity: MainActivity, allowed: Boolean) {
        activity.findViewById<View>(R.id.bottom).performClick()
        // The tap must start a request with SCREEN_RECORD_REQUEST_CODE; it is answered with OK or
        // CANCELED and an empty intent.
        val capture = shadowOf(activity).nextStartedActivityForResult
        assertEquals(SCREEN_RECORD_REQUEST_CODE, capture.requestCode)
        shadowOf(activity).receiveResult(capture.intent, if (allowed) Activity.RESULT_OK else Activity.RESULT_CANCELED, Intent())
    }

    @Test
    fun aVideoLinkPlaysTheDemoAndUploadsItsRecording() {
        val mediaStore = Robolectric.setupContentProvider(MediaStore::class.java, "media")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = start()

        scan(activity, studio.httpUrl() + "video/demo.json")
        waitForTheVideo(activity)
        record(activity, allowed = true)
        waitUntil("the first subtitle") { spoken("Hello, I am Alan") == 1 }
        // Tapping bottom a second time ends the recording, which leads to the uploads and then
        // back to the list.
        activity.findViewById<View>(R.id.bottom).performClick()

        waitUntil("the uploads and the way back") { activity.destination() == R.id.mainFragment }
        // Two uploads land under the demo's output path: the .mp4 must match the MediaStore file's
        // bytes, and the .json must carry the video hash.
        val uploads = studio.allReceived().filterKeys { it.startsWith("/upload-video/output/demo-video/") }
        assertArrayEquals(mediaStore.file().readBytes(), uploads.entries.single { it.key.endsWith(".mp4") }.value)
        assertTrue(String(uploads.entries.single { it.key.endsWith(".json") }.value).contains("\"videoHash\":\"demo-video\""))
        assertEquals("Uploaded successfully", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun subtitlesSpeakAtTheirTimeSkipFramesJumpAndATapPauses() {
        val activity = start()
        scan(activity, studio.httpUrl() + "video/demo.json")
        waitForTheVideo(activity)
        val player = activity.findViewById<PlayerView>(R.id.videoView).player!!

        // Taps on top start, pause and resume the video; after the resume the next spoken line is
        // the one after the skipped part.
        activity.findViewById<View>(R.id.top).performClick()
        waitUntil("the first subtitle") { spoken("Hello, I am Alan") == 1 }
        activity.findViewById<View>(R.id.top).performClick()
        assertFalse(player.playWhenReady)
        activity.findViewById<View>(R.id.top).performClick()
        waitUntil("the subtitle after the skip") { spoken("Ask me anything") == 1 }
        waitUntil("the video's end") { player.playbackState == Player.STATE_ENDED }

        // Each line is spoken at most once: pausing does not repeat the first one, and the skipped
        // line and the untimed line are never spoken.
        assertEquals(1, spoken("Hello, I am Alan"))
        assertEquals(0, spoken("This part is skipped"))
        assertEquals(0, spoken("A line without a time"))
    }

    private fun openVideo(activity: MainActivity, outputUrl: String, videoUrl: String = studio.httpUrl() + "video/demo.wav") {
        // A config with one subtitle, Hello, and the given video and output URLs, opened by
        // navigating straight to the video screen.
        val config = VideoConfig(listOf(Item("Hello", 100.0)), "upload-check", videoUrl, null, outputUrl)
        activity.navController().navigate(MainFragmentDirections.actionMainFragmentToVideoFragment2(config))
    }

    @Test
    fun aVideoDownloadCutOffMidwayIsDownloadedAgainNextTime() {
        val server = ServerSocket(0)
        // The socket answers once, promising 1000 bytes but sending four before closing, so the
        // first download ends short; both URLs end in demo.wav, and the second open from the stub
        // must still prepare the video.
        val cut = thread { server.accept().use { it.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\nRIFF".toByteArray()) } }
        val activity = start()

        openVideo(activity, studio.httpUrl(), "http://localhost:${server.localPort}/demo.wav")
        waitUntil("the cut-off download") { !cut.isAlive }
        settle(500)
        activity.navController().popBackStack()
        openVideo(activity, studio.httpUrl())
        waitForTheVideo(activity)
    }

    /**
     * Counts live threads named ExoPlayer:Playback; leaving the screen must bring the count back
     * to its value from before the video opened.
     */
    private fun playbackThreads() = Thread.getAllStackTraces().keys.count { it.name == "ExoPlayer:Playback" }

    @Test
    fun backFromTheBackgroundATapPlaysTheVideoAndItsSubtitleOnceMoreAndLeavingReleasesThePlayer() {
        // Built without start() so the controller is kept and the activity can be sent to the
        // background and back.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = screen.get()
        val players = playbackThreads()
        openVideo(activity, studio.httpUrl())
        waitForTheVideo(activity)
        activity.findViewById<View>(R.id.top).performClick()
        waitUntil("the subtitle") { spoken("Hello") == 1 }

        // Back from the background, the video must be prepared again and a tap speaks Hello a
        // second time; settle(300) then checks that no third time follows.
        screen.pause().stop().restart().resume()
        waitForTheVideo(activity)
        activity.findViewById<View>(R.id.top).performClick()
        waitUntil("the subtitle once more") { spoken("Hello") == 2 }
        settle(300)
        assertEquals(2, spoken("Hello"))

        activity.navController().popBackStack()
        waitUntil("the player's release") { playbackThreads() == players }
    }

    @Test
    fun aRefusedCaptureOrAFailedUploadToastsAndGoesBack() {
        Robolectric.setupContentProvider(MediaStore::class.java, "media")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = start()

        // A .invalid host never resolves, so every upload to it fails.
        openVideo(activity, "http://upload.invalid/")
        waitForTheVideo(activity)
        // A refused capture shows "Recording failed" and returns to the list, which is checked by
        // the project_list view.
        record(activity, allowed = false)
        waitUntil("the toast") { ShadowToast.getTextOfLatestToast() == "Recording failed" }
        waitUntil("the way back") { activity.screen()?.findViewById<View>(R.id.project_list) != null }

        openVideo(activity, "http://upload.invalid/")
        waitForTheVideo(activity)
        // This time the capture is allowed; stopping it starts an upload that fails, which shows
        // the error toast and goes back.
        record(activity, allowed = true)
        waitUntil("the recording to start") { spoken("Hello") == 1 }
        activity.findViewById<View>(R.id.bottom).performClick()
        waitUntil("the toast") { ShadowToast.getTextOfLatestToast() == "Some error while uploading, please try again." }
        waitUntil("the way back") { activity.destination() == R.id.mainFragment }
    }
}
