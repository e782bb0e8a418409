/*
 * Receives the saved or cached file, or null when the download fails.
 */
package app.alan.playground.video.data

import java.io.File

interface OnFileDownloaded {
    fun onFileDownloaded(file: File?)
}
