/*
 * Hosts the navigation graph and the Alan button, and implements AlanInterface so fragments can
 * connect the button and receive its commands and options through at most one callback each.
 * Activity results take one of three paths: the screen-capture grant starts recording, a result
 * Alan.handleActivityResult recognises leads to a video screen or a web view, and anything else is
 * ignored. Screen recording needs startRecordingScreen first, so that a Recorder exists when the
 * capture grant comes back.
 */
package app.alan.playground

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment

import app.alan.playground.ui.main.MainFragmentDirections
import app.alan.playground.video.data.AlanVideoRecorder
import app.alan.playground.video.data.GUtils
import app.alan.playground.video.data.OnGotConfig
import app.alan.playground.video.data.Recorder
import app.alan.playground.video.data.VideoConfig

import com.valratro.alansdk.Alan
import com.valratro.alansdk.AlanCallback
import com.valratro.alansdk.AlanConfig
import com.valratro.alansdk.button.AlanButton
import com.valratro.alansdk.events.EventCommand
import com.valratro.alansdk.events.EventOptions

import org.json.JSONObject

/**
 * Request codes for startActivityForResult; SCREEN_RECORD_REQUEST_CODE is matched in
 * onActivityResult before Alan sees the result.
 */
const val STORAGE_PERMISSION_REQUEST = 1234
const val SCREEN_RECORD_REQUEST_CODE = 1111
const val VIDEO_SCAN_REQUEST = 2001

/**
 * The launcher: hosts the navigation graph with the Alan button over it, turns QR results into
 * screens and records the screen for the video demo.
 */
class MainActivity : AppCompatActivity(), AlanInterface {
    /**
     * Null when the layout has no alan_button view, and every button call below then does nothing.
     */
    var button: AlanButton? = null

    private var recorder: Recorder? = null
    private var commandCallback: ((JSONObject) -> Unit)? = null
    private var optionsCallback: ((EventOptions) -> Unit)? = null

    // Alan keeps callbacks weakly, so this one is held here.
    private val alanCallback = object : AlanCallback() {
        override fun onCommand(eventCommand: EventCommand) {
            commandCallback?.invoke(eventCommand.data)
        }

        override fun onOptionsReceived(options: EventOptions) {
            optionsCallback?.invoke(options)
        }
    }

    /**
     * Looked up on each access; the cast throws if nav_host_fragment is missing or is not a
     * NavHostFragment.
     */
    private val navController: NavController
        get() = (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        button = findViewById(R.id.alan_button)
    }

    /**
     * initWithConfig clears the SDK's callbacks, so ours is registered after it.
     */
    override fun connect(alanConfig: AlanConfig) {
        button?.initWithConfig(alanConfig)
        button?.registerCallback(alanCallback)
        showButton()
    }

    override fun showButton() {
        button?.showButton()
    }

    override fun hideButton() {
        button?.hideButton()
    }

    override fun onAlanFragmentStart() {
        showButton()
    }

    override fun onAlanFragmentStop() {
        button?.sdk?.stop()
        hideButton()
    }

    override fun onAlanFragmentDestroy() {
        // Cleared so that commands arriving after the fragment is gone are dropped instead of
        // reaching its old lambdas.
        commandCallback = null
        optionsCallback = null
    }

    override fun registerCommandCallback(callback: (JSONObject) -> Unit) {
        // Replaces any earlier callback, so only the latest registration is invoked.
        commandCallback = callback
    }

    override fun registerOptionsCallback(callback: (EventOptions) -> Unit) {
        optionsCallback = callback
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SCREEN_RECORD_REQUEST_CODE) {
            // The capture grant goes to the recorder and not to Alan; with no recorder it is
            // dropped.
            recorder?.startRecording(data, resultCode, this)
            return
        }
        // Null means Alan did not recognise the result, so nothing happens.
        val params = Alan.handleActivityResult(requestCode, resultCode, data) ?: return
        val videoJson = params.videoJson
        if (videoJson != null) {
            GUtils.downloadFromUrl(videoJson, object : OnGotConfig {
                override fun onDownloaded(data: VideoConfig?) {
                    // A null config leaves the screen unchanged.
                    data ?: return
                    // Navigation is posted to the UI thread because NavController must be used
                    // there.
                    runOnUiThread {
                        navController.navigate(MainFragmentDirections.actionMainFragmentToVideoFragment2(data))
                    }
                }
            })
        } else {
            navController.navigate(MainNavDirections.actionGlobalWebViewFragment(qrResult = params))
        }
    }

    fun startRecordingScreen(config: VideoConfig, listener: AlanVideoRecorder) {
        // Each call replaces the previous recorder, so an earlier one no longer receives the
        // capture grant or stopRecording.
        recorder = Recorder(this).apply {
            alanVideoRecorder = listener
            videoConfig = config
            setOutputPath()
        }
        val projectionManager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        startActivityForResult(projectionManager.createScreenCaptureIntent(), SCREEN_RECORD_REQUEST_CODE)
    }

    fun stopRecording() {
        recorder?.stopRecording()
    }

    fun unsubscribeScreenRecorder() {
        // Only detaches the listener; a running recording is not stopped.
        recorder?.alanVideoRecorder = null
    }

    fun showSystemUI() {
        // Replaces all system UI flags, which clears any fullscreen or hide-navigation flags set
        // elsewhere.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }
}
