/*
 * Plays a downloaded video with ExoPlayer, speaks timed subtitle texts through the activity's Alan
 * button, and can record the screen while the video plays and then upload the recording.
 * onViewCreated downloads the file named by the navigation config, prepares the player on the main
 * thread and wires the taps: the top area toggles play and pause, and the bottom area either
 * starts recording after a storage check or stops and saves it. When playing first begins, a
 * background loop advances its own millisecond clock every 20 ms and uses it to fire subtitle
 * items and skip ranges. videoStarted, videoElapsed and subtitleShouldStop are shared between that
 * loop and the main thread, and stopVideo and saveAndStop reset the clock under the fragment's
 * lock.
 */
package app.alan.playground.video.ui

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs

import app.alan.playground.MainActivity
import app.alan.playground.R
import app.alan.playground.STORAGE_PERMISSION_REQUEST
import app.alan.playground.video.data.AlanVideoRecorder
import app.alan.playground.video.data.GUtils
import app.alan.playground.video.data.OnFileDownloaded
import app.alan.playground.video.data.VideoConfig

import com.valratro.alansdk.Alan
import com.valratro.alansdk.AlanConfig
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.math.roundToInt
import kotlin.math.roundToLong

import timber.log.Timber

class VideoFragment : Fragment() {

    /**
     * Carries the VideoConfig whose URL, hash, subtitle items and skip ranges drive the whole
     * screen.
     */
    private val args: VideoFragmentArgs by navArgs()

    /**
     * Built in onViewCreated and released in onDestroyView, so it is only usable between those two
     * callbacks.
     */
    private lateinit var player: ExoPlayer
    /**
     * Written on the main thread and read by the subtitle loop on the IO dispatcher, hence
     * volatile. It is false while paused, which freezes the subtitle clock.
     */
    @Volatile
    private var videoStarted = false
    /**
     * True from onRecordingStarted until stopVideo or a finished upload clears it. It decides
     * whether a bottom tap saves or starts a recording, and whether the video's end triggers
     * saveAndStop.
     */
    private var recordStarted = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.fragment_video, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Paired with blockRecording(false) in onDestroyView, so the block lasts as long as this
        // view exists.
        Alan.getInstance(requireContext()).blockRecording(true)

        player = SimpleExoPlayer.Builder(requireContext()).build()

        // Inside run, this assigns the PlayerView's player property, which attaches the fragment's
        // player to the view.
        requireView().findViewById<PlayerView>(R.id.videoView).run {
            player = this@VideoFragment.player
        }

        // The progress overlay stays up until the player reports that loading has finished.
        requireView().findViewById<FrameLayout>(R.id.pb1).run {
            visibility = View.VISIBLE
        }

        // Only a non-null file leads anywhere; on null the overlay stays visible and nothing is
        // prepared or shown.
        GUtils.downloadToFile(requireContext(),
            args.config.videoUrl,
            args.config.videoHash,
            object : OnFileDownloaded {
                override fun onFileDownloaded(file: File?) {
                    if (file != null) {
                        // Launched on Dispatchers.Main so the player is prepared on the main
                        // thread, whichever thread delivers the callback.
                        lifecycleScope.launch(Dispatchers.Main) {
                            preparePlayer(file)
                        }

                        // The Alan button is shown and configured only when the host is
                        // MainActivity.
                        activity?.takeIf {
                            it is MainActivity
                        }?.run {
                            (this as MainActivity).showButton()
                            button?.initWithConfig(
                                AlanConfig.builder().setProjectId("YOUR_PROJECT_ID/stage").build()
                            )
                        }
                    }
                }
            })

        // Toggles on videoStarted, which turns true only once ExoPlayer reports playing, so a tap
        // before then calls startVideo again.
        requireView().findViewById<LinearLayout>(R.id.top).setOnClickListener {
            if (videoStarted) {
                pauseVideo()
            } else {
                startVideo()
            }
        }

        requireView().findViewById<View>(R.id.right).setOnClickListener { }

        // Without a recording, the tap goes through the permission check, which calls
        // startRecording right away when the permission is held.
        requireView().findViewById<FrameLayout>(R.id.bottom).setOnClickListener {
            if (recordStarted) {
                saveAndStop()
            } else {
                requestStoragePermissions()
            }
        }
    }

    internal fun startVideo() {
        lifecycleScope.launch {
            Timber.i("Starting video")

            // The listener of an earlier start is replaced, so one play starts one subtitle loop.
            isPlayingListener?.let { player.removeListener(it) }
            player.addListener(object : Player.EventListener {
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    super.onIsPlayingChanged(isPlaying)
                    Timber.d("isPlaying changed to: $isPlaying")

                    // Start subtitles when video actually starts
                    if (isPlaying) {
                        Timber.i("Actual playing")
                        // A zero clock means the first play, or a play after stopVideo or
                        // saveAndStop reset it. After an ordinary pause the loop is still running,
                        // so it is not started again.
                        if (videoElapsed == 0L) {
                            startSubtitles(args.config)
                        }
                        videoStarted = true
                    }
                }
            }.also { isPlayingListener = it })
            // Playback begins once the player is ready; the listener above, not this line, sets
            // videoStarted.
            player.playWhenReady = true
        }
    }

    private var isPlayingListener: Player.EventListener? = null

    private var subtitlesPlayed = 0

    /**
     * Clears videoStarted at once, so the subtitle loop stops advancing its clock on the next tick
     * even before ExoPlayer reports the pause.
     */
    private fun pauseVideo() {
        player.playWhenReady = false
        videoStarted = false
    }

    @Volatile
    private var videoElapsed = 0L

    /**
     * Tick length of the subtitle loop in milliseconds, as passed to delay. Each tick moves
     * videoElapsed by this much, so timing is counted in ticks rather than read from the player's
     * position.
     */
    private val SUBTITLE_INTERVAL = 20L
    /**
     * Skip ranges are matched this many milliseconds ahead of the clock, so the seek is issued
     * before the player reaches the range start.
     */
    private val DRIFT_COMPENSATION = 500L

    /**
     * Set under the lock by stopVideo and saveAndStop to end the loop, and cleared only by
     * startSubtitles.
     */
    @Volatile
    private var subtitleShouldStop = false

    private var subtitles: Job? = null

    internal fun startSubtitles(config: VideoConfig) {
        subtitleShouldStop = false
        // Ends the loop of an earlier start, so that one clock drives the subtitles even when
        // playing starts twice before the first tick.
        subtitles?.cancel()
        // The loop keeps running while paused, with only its clock halted. It ends at the first
        // check after subtitleShouldStop turns true, or when lifecycleScope is cancelled.
        subtitles = lifecycleScope.launch(Dispatchers.IO) {
            videoElapsed = 0
            while (!subtitleShouldStop) {
                delay(SUBTITLE_INTERVAL)

                if (videoStarted) {
                    // The clock moves under the lock of the resets in stopVideo and saveAndStop,
                    // so no tick already under way undoes a reset.
                    synchronized(this@VideoFragment) { if (!subtitleShouldStop) videoElapsed += SUBTITLE_INTERVAL }

                    // An item fires when its ts lies in [elapsed - 20, elapsed); for example, ts
                    // 1010 fires on the tick that moves the clock from 1000 to 1020. Only the
                    // first match in list order plays on a tick, and items with a null ts never
                    // play.
                    config.items.firstOrNull {
                        it.ts?.takeIf { ts ->
                            ts >= videoElapsed - SUBTITLE_INTERVAL && ts < videoElapsed
                        } != null
                    }?.run {
                        // The button calls run on the main thread, and the cast expects the host
                        // to be MainActivity.
                        withContext(Dispatchers.Main) {
                            Timber.i("Calling subtitle ${this@run} with elapsed video: $videoElapsed")
                            (requireActivity() as MainActivity).button?.activate()
                            (requireActivity() as MainActivity).button?.playText(text)
                            subtitlesPlayed++
                        }
                    }

                    // With the clock at 1000 the window is [1480, 1500), so a range starting at
                    // 1490 is caught 500 ms early. A null start reads as 0.0, which lies below
                    // every window because the lower bound is at least 500.
                    config.skipFrames?.firstOrNull {
                        (it.start ?: 0.0) >= videoElapsed - SUBTITLE_INTERVAL + DRIFT_COMPENSATION &&
                                (it.start ?: 0.0) < videoElapsed + DRIFT_COMPENSATION
                    }?.run {
                        Timber.i("Skipping: $this")
                        Timber.i("Current elapsed video: $videoElapsed")
                        // A range without an end is logged but neither seeks nor moves the clock.
                        end?.let {
                            Timber.i("Skipping to ${it.roundToInt()}")
                            // The seek is posted to the main thread, while the clock jumps at once
                            // to the range end so the following ticks count on from there.
                            lifecycleScope.launch {
                                player.seekTo(it.roundToLong())
                            }
                            synchronized(this@VideoFragment) { if (!subtitleShouldStop) videoElapsed = it.toLong() }
                        }
                    }
                }
            }
        }
    }

    internal fun preparePlayer(videoFile: File) {
        val dataSourceFactory: DataSource.Factory = DefaultDataSourceFactory(
            context, Util.getUserAgent(requireContext(), "AlanTestTools")
        )

        val videoSource = ProgressiveMediaSource.Factory(dataSourceFactory)
            .createMediaSource(Uri.fromFile(videoFile))

        // Hides the overlay once loading stops. While recording, it also turns the video's end
        // into saveAndStop, so the recording ends with the video.
        player.addListener(object : Player.EventListener {

            override fun onLoadingChanged(isLoading: Boolean) {
                super.onLoadingChanged(isLoading)
                Timber.d("Loading is : $isLoading")

                if (!isLoading) {
                    requireView().findViewById<FrameLayout>(R.id.pb1).run {
                        visibility = View.GONE
                    }
                }
            }

            override fun onPlayerError(error: ExoPlaybackException) {
                super.onPlayerError(error)
                Timber.e("Player error: $error")
            }

            override fun onSeekProcessed() {
                super.onSeekProcessed()
                Timber.d("Seek processed")
            }

            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                super.onPlayerStateChanged(playWhenReady, playbackState)
                Timber.i("Player state changed: $playWhenReady - $playbackState")

                if (playbackState == Player.STATE_ENDED && recordStarted) {
                    saveAndStop()
                }
            }
        })
        player.prepare(videoSource)
        // After preparing, the player sits at 1 ms and stays paused until startVideo sets
        // playWhenReady.
        player.seekTo(1L)
    }

    /**
     * Asks MainActivity to record the screen; the callbacks below drive the rest of the session.
     */
    fun startRecording() {
        lifecycleScope.launch {
            (requireActivity() as MainActivity).startRecordingScreen(
                args.config, object : AlanVideoRecorder {
                    // The video starts only once recording is confirmed, so the recording covers
                    // it from its start.
                    override fun onRecordingStarted() {
                        startVideo()
                        recordStarted = true
                    }

                    // Pops the screen at once, while the toast and stopVideo run in a later
                    // main-thread coroutine.
                    override fun onRecordingFailed() {
                        lifecycleScope.launch(Dispatchers.Main) {
                            Toast.makeText(
                                requireContext(), "Recording failed", Toast.LENGTH_SHORT
                            ).show()
                            stopVideo()
                        }
                        findNavController().popBackStack()
                        (activity as? MainActivity)?.hideButton()
                    }

                    // Ends a save begun by saveAndStop. It hides the overlay that saveAndStop
                    // showed, clears recordStarted and leaves the screen whether or not the upload
                    // worked.
                    override fun onUploaded(uploadSuccessful: Boolean) {
                        lifecycleScope.launch(Dispatchers.Main) {
                            requireView().findViewById<FrameLayout>(R.id.pb1).run {
                                visibility = View.GONE
                            }
                            if (uploadSuccessful) {
                                Toast.makeText(
                                    requireContext(), "Uploaded successfully", Toast.LENGTH_SHORT
                                ).show()
                            }
                            recordStarted = false
                            findNavController().popBackStack()
                        }
                    }

                    // Shows the reported progress as percent text on the overlay.
                    override fun onProgressUpload(progress: Int) {
                        lifecycleScope.launch(Dispatchers.Main) {
                            requireView().findViewById<TextView>(R.id.pbText).run {
                                text = "${progress} %"
                            }
                        }
                    }
                })
        }
    }

    /**
     * Below Android M the permission is granted at install, so recording starts directly.
     * Otherwise a missing permission is requested from the activity with
     * STORAGE_PERMISSION_REQUEST, and no recording starts here.
     */
    fun requestStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(
                    requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                startRecording()
            } else {
                activity?.requestPermissions(
                    arrayOf(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ), STORAGE_PERMISSION_REQUEST
                )
            }
        } else {
            startRecording()
        }
    }

    override fun onStart() {
        super.onStart()
        // onStop stopped the player; a prepared video is prepared again so that a tap plays it.
        if (player.mediaItemCount > 0) player.prepare()
    }

    /**
     * Leaving the screen stops playback and subtitles, clears the recording flag and unsubscribes
     * from the screen recorder.
     */
    override fun onStop() {
        stopVideo()
        (requireActivity() as MainActivity).unsubscribeScreenRecorder()
        super.onStop()
    }

    /**
     * Hides the Alan button shown after the download and calls showSystemUI on the activity.
     */
    override fun onDestroy() {
        (activity as? MainActivity)?.let {
            it.hideButton()
            it.showSystemUI()
        }
        super.onDestroy()
    }

    /**
     * Unlike saveAndStop, it clears recordStarted and does not stop the recording itself. The lock
     * is the same one the subtitle loop takes around its clock updates.
     */
    internal fun stopVideo() {
        synchronized(this) {
            subtitleShouldStop = true
            videoElapsed = 0
        }
        recordStarted = false
        pauseVideo()
        player.stop()
    }

    /**
     * Asks the activity to stop recording and shows the overlay. onUploaded later hides the
     * overlay, clears recordStarted and leaves the screen.
     */
    private fun saveAndStop() {
        synchronized(this) {
            subtitleShouldStop = true
            videoElapsed = 0
        }

        // Showing progressbar
        requireView().findViewById<FrameLayout>(R.id.pb1).run {
            visibility = View.VISIBLE
        }

        (requireActivity() as MainActivity).stopRecording()
        Toast.makeText(requireContext(), "Saving ...", Toast.LENGTH_SHORT).show()
        pauseVideo()
        player.stop()
    }

    /**
     * Undoes onViewCreated by lifting the recording block and releasing the player.
     */
    override fun onDestroyView() {
        Alan.getInstance(requireContext()).blockRecording(false)
        player.release()
        super.onDestroyView()
    }
}
