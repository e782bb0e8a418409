/*
 * Wraps an HBRecorder screen recorder that writes to a MediaStore video entry on Android 10+ or to
 * a file under the public Movies folder on older versions, and uploads the finished video. Call
 * setOutputPath before startRecording, because it chooses the output target that the completion
 * and upload steps later read back. HBRecorder calls the listener overrides below. On completion,
 * the video bytes and then the JSON of videoConfig are posted over HTTP on an IO coroutine, and
 * the gallery entry is published or rescanned. Progress, start, failure and the upload result go
 * to alanVideoRecorder. firstEntered and recordingFailed gate completion so an upload runs once
 * per recorder and not after an error.
 */
package app.alan.playground.video.data

import android.app.Activity
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast

import com.valratro.alansdk.logging.AlanLogger
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.hbisoft.hbrecorder.HBRecorder
import com.hbisoft.hbrecorder.HBRecorderListener

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import timber.log.Timber

class Recorder(private val context: Context) : HBRecorderListener {
    /**
     * Passing this as the listener routes HBRecorder's start, complete and error callbacks to the
     * overrides in this class.
     */
    private val hbRecorder = HBRecorder(context, this)
    var mUri: Uri? = null
    private var filepath = ""
    /**
     * Uses the IO dispatcher because the upload does blocking file reads and synchronous OkHttp
     * calls.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    var resolver: ContentResolver? = null
    var contentValues: ContentValues? = null
    var firstEntered = false
    var alanVideoRecorder: AlanVideoRecorder? = null
    var videoConfig: VideoConfig? = null
    init {
        hbRecorder.recordHDVideo(false)
        hbRecorder.isAudioEnabled(true)
        hbRecorder.setVideoEncoder("H264")
    }

    /**
     * Reads the recording through mUri when HBRecorder was given a URI, or from its file path
     * otherwise. It uploads the video and then the config, and reports one onUploaded result. Any
     * exception shows a toast and reports false on the main thread.
     */
    private fun uploadFiles() {
        scope.launch {
            try {
                val resultFile = if (hbRecorder.wasUriSet()) {
                    mUri?.let { File(it.path ?: "") }
                } else {
                    File(hbRecorder.filePath)
                }
                if (resultFile == null) {
                    Timber.e("Cannot read result file")
                    alanVideoRecorder?.onUploaded(false)
                    return@launch
                }
                Timber.i("Uploading ${resultFile.absolutePath} " +
                        "to output/${videoConfig?.videoHash}")

                // URI output is read through GUtils with the context, while file output is read
                // directly from disk.
                val fileBytes = if (hbRecorder.wasUriSet()) {
                    GUtils.fileUriToByteArray(context, mUri)
                } else {
                    resultFile.readBytes()
                }
                if (fileBytes == null) {
                    Timber.e("Cannot read bytes from video file")
                    alanVideoRecorder?.onUploaded(false)
                    return@launch
                }
                val filename = generateFileName()
                Timber.i("output file name is $filename")
                // close() releases each response before the next request. Success is reported once
                // both calls return without throwing.
                uploadFile(fileBytes, "${filename ?: "[video]"}.mp4", videoConfig).close()
                val configText = Gson().toJson(videoConfig)
                uploadFile(configText.toByteArray(), "${filename ?: "[json]"}.json", videoConfig).close()
                alanVideoRecorder?.onUploaded(true)
            } catch (exception: Exception) {
                Timber.e(exception)
                FirebaseCrashlytics.getInstance().recordException(exception)
                // The toast must be created on the main thread, not on the IO coroutine.
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "Some error while uploading, please try again.",
                        Toast.LENGTH_SHORT).show()
                    alanVideoRecorder?.onUploaded(false)
                }
            }
        }
    }

    /**
     * Pre-Q path: asks the media scanner to index the written file so it shows in the gallery.
     */
    private fun refreshGalleryFile() {
        MediaScannerConnection.scanFile(
            context,
            arrayOf(hbRecorder.filePath),
            null
        ) { path, uri ->
            Timber.i("[ExternalStorage] Scanned $path:")
            Timber.i("[ExternalStorage] -> uri=$uri")
        }
    }

    /**
     * Clears IS_PENDING so the finished MediaStore row becomes visible. This relies on
     * setOutputPath having set contentValues and mUri, or the !! calls throw.
     */
    private fun updateGalleryUri() {
        contentValues!!.clear()
        contentValues!!.put(MediaStore.Video.Media.IS_PENDING, 0)
        context.contentResolver.update(mUri!!, contentValues, null, null)
    }

    private var filename: String = ""

    /**
     * On Q+, this inserts a MediaStore row under a relative Movies path and hands its URI to
     * HBRecorder. Older versions create the folder and pass a filesystem path instead.
     */
    fun setOutputPath() {
        filename = generateFileName() ?: "screen_record"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            resolver = context.contentResolver
            contentValues = ContentValues()
            contentValues?.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/" + "Alan")
            contentValues?.put(MediaStore.Video.Media.TITLE, filename)
            contentValues?.put(MediaStore.Video.Media.DISPLAY_NAME, filename)
            contentValues?.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
            mUri = resolver?.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues)
            hbRecorder.setFileName(filename)
            hbRecorder.setOutputUri(mUri)
        } else {
            createFolder()
            filepath =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                    .toString() + "/Alan"
            hbRecorder.setOutputPath(filepath)
            hbRecorder.setFileName(filename)
        }
    }

    /**
     * Blocking POST of raw bytes. The URL is outputUrl with fileName appended when it is set,
     * otherwise a default endpoint keyed by videoHash, using 0 if that is absent. The caller must
     * close the returned Response and should call this off the main thread.
     */
    suspend fun uploadFile(file: ByteArray, fileName: String, videoConfig: VideoConfig?): Response {
        val client = OkHttpClient()
        val url = if (videoConfig?.outputUrl != null) {
            videoConfig.outputUrl + fileName
        } else {
            "https://studio.upload-stage.example/upload-video/output/${videoConfig?.videoHash ?: 0}/$fileName"
        }
        val body = ProgressRequestBody(RequestBody.create(MediaType.parse("application/octet-stream"),
            file), object : ProgressRequestBody.Listener {
            // Forwards each progress value to the listener while the body is written.
            override fun onProgress(progress: Int) {
                Timber.i("[Progress] $progress")
                alanVideoRecorder?.onProgressUpload(progress)
            }

        })
        val request: Request = Request.Builder()
            .url(url)
            .post(body)
            .addHeader("cache-control", "no-cache")
            .build()

        return client.newCall(request).execute()
    }

    /**
     * Formats local time with second resolution and adds "_android", so two calls within the same
     * second return the same name.
     */
    internal fun generateFileName(): String? {
        val sdf = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault())
        val curDate = Date(System.currentTimeMillis()) //get current date and time
        var mFileName: String = sdf.format(curDate) //get current date and time as String
        mFileName = mFileName.replace(" ", "")
        mFileName += "_android"
        return mFileName
    }

    /**
     * Creates the Movies subfolder if it is missing. The mkdirs result is only logged.
     */
    private fun createFolder() {
        val file = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
            "Alan"
        )
        if (file.exists()) {
            return
        }
        val isFolderCreated = file.mkdirs()
        if (isFolderCreated) Timber.i("Folder created")
    }

    fun stopRecording() {
        hbRecorder.stopScreenRecording()
    }

    private var recordingFailed = false

    /**
     * Clears the failure flag left by a previous session.
     */
    override fun HBRecorderOnStart() {
        Timber.i("recording start")
        recordingFailed = false
        alanVideoRecorder?.onRecordingStarted()
    }

    /**
     * Skipped if an error was reported or completion already ran. It starts the async upload, then
     * finalises the gallery entry using the same URI-or-path branch as setOutputPath.
     */
    override fun HBRecorderOnComplete() {
        if (!firstEntered && !recordingFailed) {
            firstEntered = true
            Timber.i("recording complete")
            uploadFiles()
            if (hbRecorder.wasUriSet()) {
                updateGalleryUri()
            } else {
                refreshGalleryFile()
            }
        }
    }

    /**
     * Setting the flag stops a later completion callback from uploading.
     */
    override fun HBRecorderOnError(errorCode: Int, reason: String?) {
        recordingFailed = true
        alanVideoRecorder?.onRecordingFailed()
        Timber.e("Error in hb recorder: $errorCode: $reason")
    }

    fun startRecording(mData: Intent?,
                       resultCode: Int,
                       activity: Activity) {
        hbRecorder.startScreenRecording(mData, resultCode, activity)
    }

    fun pauseRecording() {
        // Pause and resume require API 24; older versions only log.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) hbRecorder.pauseScreenRecording()
        else AlanLogger.i("Pause is not available on versions prior to 7.0")
    }

    fun resumeRecording() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) hbRecorder.resumeScreenRecording()
        else AlanLogger.i("Resume is not available on versions prior to 7.0")
    }
}
