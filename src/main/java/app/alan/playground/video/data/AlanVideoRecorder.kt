/*
 * Callbacks reporting recording start or failure, upload progress and upload result.
 */
package app.alan.playground.video.data

interface AlanVideoRecorder {
    fun onProgressUpload(progress: Int)
    fun onRecordingStarted()
    fun onRecordingFailed()
    fun onUploaded(uploadSuccessful: Boolean)
}
