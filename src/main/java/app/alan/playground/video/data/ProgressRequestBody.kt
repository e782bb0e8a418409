/*
 * Wraps a request body so that writing it reports upload progress as a percentage. Content type
 * and length pass through from the wrapped body, and each writeTo counts bytes in a fresh sink.
 */
package app.alan.playground.video.data

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Sink
import okio.buffer
import java.io.IOException

class ProgressRequestBody(protected var mDelegate: RequestBody, protected var mListener: Listener) : RequestBody() {
    protected var mCountingSink: CountingSink? = null
    override fun contentType(): MediaType? {
        return mDelegate.contentType()
    }

    override fun contentLength(): Long {
        return try {
            mDelegate.contentLength()
        } catch (e: IOException) {
            e.printStackTrace()
            -1
        }
    }

    override fun writeTo(sink: BufferedSink?) {
        sink?.let { target ->
            mCountingSink = CountingSink(target)
            val bufferedSink = mCountingSink?.buffer()
            bufferedSink?.let {
                mDelegate.writeTo(bufferedSink)
                // Flushing pushes bytes still held in the buffer through the counting sink, so the
                // last progress report is made before writeTo returns.
                bufferedSink.flush()
            }
        }
    }

    protected inner class CountingSink(delegate: Sink) : ForwardingSink(delegate) {
        private var bytesWritten: Long = 0
        @Throws(IOException::class)
        override fun write(source: Buffer, byteCount: Long) {
            super.write(source, byteCount)
            bytesWritten += byteCount
            // With a 4000-byte body, 1000 bytes written reports 100 * 1000 / 4000 = 25.
            mListener.onProgress((100F * bytesWritten / contentLength()).toInt())
        }

    }

    interface Listener {
        fun onProgress(progress: Int)
    }
}
