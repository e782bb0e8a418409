/*
 * Robolectric tests of SDK features used through Alan and AlanButton: screenshot capture and
 * upload, barcode and scan-result parsing, logging by level, and the microphone across saved and
 * restored view state. Engine options are set through VoiceEngine.androidOptions. A change during
 * a session is delivered with HostTest.serviceEvent, after which the test waits for another init
 * call and ONLINE. Screenshots wait in a screenshots folder under filesDir until a dialog ends,
 * which talk() produces by activating and then deactivating.
 */
package com.valratro.alansdk

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Parcelable
import android.util.SparseArray

import app.alan.playground.HostTest

import com.valratro.alansdk.logging.AlanLogger

import java.io.File
import java.net.URI

import nativelib.VoiceEngine

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SdkFeaturesTest : HostTest() {

    private fun connect(alan: Alan, server: String, projectId: String) {
        alan.initWithConfig(AlanConfig.builder().setServer(server).setProjectId(projectId).build())
        // Returns only once there have been at least two init calls and the SDK is ONLINE; settle
        // then lets pending events run.
        waitUntil("the session") { VoiceEngine.calls.count { it.startsWith("init ") } >= 2 && alan.alanState == AlanState.ONLINE }
        settle()
    }

    /**
     * A dialog that ends, which is when pending screenshots are uploaded.
     */
    private fun talk(alan: Alan) {
        alan.activate()
        waitUntil("listening") { alan.alanState == AlanState.LISTEN }
        alan.deactivate()
        waitUntil("the dialog's end") { alan.alanState == AlanState.ONLINE }
    }

    @Test
    fun aScreenshotIsSavedAndUploadedWhenTheDialogEnds() {
        VoiceEngine.androidOptions = """{"hidden":false,"screenshots":true}"""
        val activity = start()
        val alan = Alan.getInstance(activity)
        connect(alan, studio.sessionServer(), "shots/stage")

        // An addon's background goes beneath the screen, which still shows.
        alan.setScreenshotAddon { Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888) }
        // The saved file must be a JPEG, whose first two bytes are FF D8, and a reddish pixel on
        // its middle row tells screen content apart from the addon's blank bitmap.
        alan.takeScreenshot(activity, "/media-asset/shots/home.jpg")
        val shot = File(activity.filesDir, "screenshots").walk().single { it.isFile }
        val bytes = shot.readBytes()
        assertEquals(listOf(0xFF, 0xD8), bytes.take(2).map { it.toInt() and 0xFF })
        val image = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertTrue((0 until image.width).any { Color.red(image.getPixel(it, image.height / 2)) > 128 })
        talk(alan)

        // The upload deletes the file, and the stub must have received the same bytes under the
        // media path.
        waitUntil("the upload") { !shot.exists() }
        assertArrayEquals(bytes, studio.received("/upload-media/media-asset/shots/home.jpg"))
    }

    @Test
    fun screenshotsAreOnlyTakenWhenEnabledAndAFailedUploadKeepsThem() {
        val activity = start()
        val alan = Alan.getInstance(activity)
        // A wss URL on the stub's plain HTTP port; the session still comes up, but the test
        // expects the later upload to fail.
        val notTls = "wss://localhost:" + URI(studio.httpUrl()).port
        connect(alan, notTls, "shots/prod")
        val folder = File(activity.filesDir, "screenshots")

        // With screenshots off, takeScreenshot writes nothing and does not even create the folder.
        alan.takeScreenshot(activity, "/media-asset/shots/off.jpg")
        assertFalse(folder.exists())

        VoiceEngine.androidOptions = """{"hidden":false,"screenshots":true}"""
        // New options from a service event restart the session, seen as a third init call.
        serviceEvent(alan, "options", """{"android":${VoiceEngine.androidOptions}}""")
        waitUntil("the restart") { VoiceEngine.calls.count { it.startsWith("init ") } == 3 && alan.alanState == AlanState.ONLINE }
        alan.takeScreenshot(activity, "/media-asset/shots/kept.jpg")
        talk(alan)
        settle(1_000)

        // The kept file's path ends with the media path given to takeScreenshot, so a failed
        // upload leaves it in place.
        assertTrue(folder.walk().single { it.isFile }.path.endsWith("/media-asset/shots/kept.jpg"))
    }

    @Test
    fun barcodeFormsGiveTheirParameters() {
        // A link to a .json file gives a video config; a studio URL gives a wss server and its
        // path as projectId; JSON gives its fields; plain words give null.
        assertEquals("https://cdn.example/demo.json", Alan.extractParamsFromBarcode("https://cdn.example/demo.json").videoJson)
        Alan.extractParamsFromBarcode("https://studio.alan-stage.app/stage-project/stage").let {
            assertEquals("wss://studio.alan-stage.app", it.server)
            assertEquals("stage-project/stage", it.projectId)
        }
        Alan.extractParamsFromBarcode("https://studio.alan.app/prod-project/prod").let {
            assertEquals("wss://studio.alan.app", it.server)
            assertEquals("prod-project/prod", it.projectId)
        }
        Alan.extractParamsFromBarcode("""{"server":"wss://s.example","projectId":"p/1","dialogId":"d-1"}""").let {
            assertEquals(listOf("wss://s.example", "p/1", "d-1", null), listOf(it.server, it.projectId, it.dialogId, it.videoJson))
        }
        assertNull(Alan.extractParamsFromBarcode("plain words"))
    }

    @Test
    fun onlyAnOkScanResultWithABarcodeGivesParameters() {
        val scanned = Intent().putExtra("BARCODE", "https://studio.alan.app/p/prod")
        // Only this request code with RESULT_OK and a BARCODE extra gives parameters; one code
        // higher, a canceled result or a null intent gives null.
        val qr = 65056

        assertEquals("p/prod", Alan.handleActivityResult(qr, Activity.RESULT_OK, scanned).projectId)
        assertNull(Alan.handleActivityResult(qr + 1, Activity.RESULT_OK, scanned))
        assertNull(Alan.handleActivityResult(qr, Activity.RESULT_CANCELED, scanned))
        assertNull(Alan.handleActivityResult(qr, Activity.RESULT_OK, null))
    }

    @Test
    fun eachLevelIsLoggedToLogcatAndItsFileAndVerboseLinesOnlyWhenEnabled() {
        Alan.getInstance(RuntimeEnvironment.getApplication())

        // Logged before enableLogging(true), this debug line reaches neither the file nor logcat.
        AlanLogger.d("quiet detail")
        Alan.enableLogging(true)
        AlanLogger.d("loud detail")
        AlanLogger.i("an info")
        AlanLogger.w("a warning")
        AlanLogger.e("an error")
        AlanLogger.e(IllegalStateException("a failure"))
        AlanLogger.event("an event")

        // The basic file holds debug, info, warning and error lines with level letters, plus the
        // exception's class and message; the event goes only to the events file, yet all six
        // messages reach logcat under the AlanSDK tag in order.
        val basic = AlanLogger.readLogsFromFile(AlanLogger.LogLevel.BASIC)
        for (line in listOf("D loud detail", "I an info", "W a warning", "E an error", "IllegalStateException: a failure")) {
            assertTrue(line, basic.contains(line))
        }
        assertFalse(basic.contains("quiet detail") || basic.contains("an event"))
        assertTrue(AlanLogger.readLogsFromFile(AlanLogger.LogLevel.EVENTS).let { it.contains("I an event") && !it.contains("an info") })
        assertEquals(listOf("loud detail", "an info", "a warning", "an error", "a failure", "an event"),
            ShadowLog.getLogsForTag("AlanSDK").map { it.msg }.takeLast(6))
    }

    /**
     * Whether the engine gets audio within a second; the recorder drops its first 430 ms.
     */
    private fun recording(): Boolean {
        // Any rise in the engine's sample count within the second counts as recording, checked
        // every 20 ms.
        val before = VoiceEngine.audioSamples
        val deadline = System.currentTimeMillis() + 1_000
        while (System.currentTimeMillis() < deadline) {
            if (VoiceEngine.audioSamples > before) {
                return true
            }
            Thread.sleep(20)
        }
        return false
    }

    @Test
    fun theBackgroundStopsTheMicUnlessKeptAndTheForegroundResumesTheWakeWord() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        VoiceEngine.androidOptions = """{"hidden":false,"wakeWord":true}"""
        val activity = start()
        val button = activity.button!!
        button.initWithConfig(AlanConfig.builder().setProjectId("wake/prod").build())
        waitUntil("the session") { VoiceEngine.calls.count { it.startsWith("init ") } == 2 && button.sdk.alanState == AlanState.ONLINE }
        val states = SparseArray<Parcelable>()

        assertTrue(recording())
        // With the default options, saving the hierarchy state leaves the microphone running.
        button.saveHierarchyState(states)
        assertTrue(recording())

        // Once keepMicrophoneInBackground is false and the session has restarted, saving state
        // stops the audio and ends with the engine call turn false; restoring state brings
        // recording back.
        VoiceEngine.androidOptions = """{"hidden":false,"wakeWord":true,"keepMicrophoneInBackground":false}"""
        serviceEvent(button.sdk, "options", """{"android":${VoiceEngine.androidOptions}}""")
        waitUntil("the restart") { VoiceEngine.calls.count { it.startsWith("init ") } == 3 && button.sdk.alanState == AlanState.ONLINE }
        button.saveHierarchyState(states)
        assertFalse(recording())
        assertEquals("turn false", VoiceEngine.calls.last())
        button.restoreHierarchyState(states)
        assertTrue(recording())
        button.sdk.stop()
    }
}
