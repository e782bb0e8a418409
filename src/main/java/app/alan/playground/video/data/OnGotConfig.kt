/*
 * Receives the parsed VideoConfig, or null when download or parsing fails.
 */
package app.alan.playground.video.data

interface OnGotConfig {
    fun onDownloaded(data: VideoConfig?)
}
