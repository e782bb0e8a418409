/*
 * Fetches remote data with a shared OkHttp client and Firebase Storage, and reads content URIs
 * into byte arrays. downloadFromUrl parses a JSON body into a VideoConfig, and downloadToFile
 * saves a body into the app cache. Both hand back their result through a callback interface, not a
 * return value. That callback may run synchronously on the caller's thread, as for a bad URL or a
 * cached file, or later on an OkHttp worker thread, so callers must not assume the main thread.
 */
package app.alan.playground.video.data

import android.content.Context
import android.net.Uri
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.ktx.storage
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okio.buffer
import okio.sink
import timber.log.Timber
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import kotlin.io.readText

object GUtils {
    const val PROJECT_ID = ""
    const val BUCKET = "alan-application-video"
    private val storage: FirebaseStorage = Firebase.storage
    /**
     * A single client is shared by every request made here.
     */
    private val okHttpClient = OkHttpClient()

    /**
     * Reads at most one mebibyte from the storage object the URL names and only logs the outcome;
     * a larger object makes the task fail, and nothing reaches the caller.
     */
    fun downloadFromStorage(url: String){
        val storageRef = storage.getReferenceFromUrl(url)
        val ONE_MEGABYTE: Long = 1024 * 1024
        storageRef.getBytes(ONE_MEGABYTE).addOnSuccessListener {
                Timber.i(it.toString())
        }.addOnFailureListener {
            Timber.e(it)
        }
    }

    fun downloadFromUrl(url: String, callback: OnGotConfig){
        try{
            val request = Request.Builder().url(url).build()
            // enqueue returns at once, and the outcome arrives later in the callbacks below on a
            // background thread.
            okHttpClient.newCall(request).enqueue(object: Callback{
                override fun onFailure(call: Call?, e: IOException?) {
                    Timber.e(e)
                    callback.onDownloaded(null)
                }

                override fun onResponse(call: Call?, response: Response) {
                    if(response.isSuccessful){
                        // A missing body leaves content null, and Gson then returns null for it, as
                        // for a body that is not JSON.
                        val content = response.body()?.string()
                        Timber.i("Got file: $content")
                        val gson = Gson()
                        callback.onDownloaded(try {
                            gson.fromJson(content, VideoConfig::class.java)
                        } catch (e: JsonSyntaxException) {
                            Timber.e(e)
                            null
                        })
                    }else{
                        Timber.e(response.message())
                        response.close()
                        callback.onDownloaded(null)
                    }
                }
            })
        }catch (e: Exception){
            Timber.e(e)
            callback.onDownloaded(null)
        }
    }

    fun downloadToFile(context: Context, url: String, filename: String, callback: OnFileDownloaded){
        try{
            val request = Request.Builder().url(url).build()
            // The name is resolved inside the cache directory, so a later call with the same
            // filename finds the saved copy.
            val file = File(context.cacheDir, filename)
            // A file already in the cache is handed back without downloading again
            if(file.exists()){
                callback.onFileDownloaded(file)
                return
            }
            okHttpClient.newCall(request).enqueue(object: Callback{
                override fun onFailure(call: Call?, e: IOException?) {
                    Timber.e(e)
                    callback.onFileDownloaded(null)
                }

                override fun onResponse(call: Call?, response: Response) {
                    if(response.isSuccessful){
                        // The whole body is written to a part file, which becomes the file only once
                        // complete, so a dropped connection leaves no file that looks complete.
                        val part = File(file.path + ".part")
                        // use closes both the file sink and the response, even if writing throws
                        // partway.
                        part.sink().buffer().use { sink -> response.use { sink.writeAll(it.body()!!.source()) } }
                        part.renameTo(file)
                        callback.onFileDownloaded(file)
                    }else{
                        Timber.e(response.message())
                        response.close()
                        callback.onFileDownloaded(null)
                    }
                }
            })
        }catch (e: Exception){
            Timber.e(e)
            callback.onFileDownloaded(null)
        }
    }

    /**
     * A null URI, or a resolver that yields no stream, gives null; the stream is closed after
     * reading.
     */
    fun fileUriToByteArray(context: Context, fileUri: Uri?): ByteArray? {
        return fileUri?.let { context.contentResolver.openInputStream(it)?.use { stream -> getBytes(stream) } }
    }

    /**
     * Copies the stream in chunks of up to 1024 bytes until read returns -1, so a 2500-byte stream
     * may take reads of 1024, 1024 and 452. The stream is left open for the caller to close.
     */
    fun getBytes(inputStream: InputStream): ByteArray? {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        var bytesRead: Int
        while (inputStream.read(buffer).also { bytesRead = it } != -1) {
            output.write(buffer, 0, bytesRead)
        }
        return output.toByteArray()
    }
}
