package app.alan.playground

import android.os.Looper
import android.view.View

import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment

import com.valratro.alansdk.Alan
import com.valratro.alansdk.logging.AlanLogger

import java.io.File
import java.time.Duration

import nativelib.VoiceEngine

import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

import studio.StudioServer

/**
 * The host's part in the tests: the studio replacement that the endpoint setting points at, the
 * main looper, the voice service's events, and a new process for each test as far as the SDK's
 * process-wide state goes.
 */
open class HostTest {
    @Before
    fun newProcess() {
        studio
        val instance = alanField("INSTANCE")
        (instance.get(null) as Alan?)?.stop()
        instance.set(null, null)
        (alanField("callbacks").get(null) as MutableSet<*>).clear()
        for (name in listOf("lastUsedServer", "lastUsedProject", "lastUsedDialog", "lastUsedAuth", "modelPath")) {
            alanField(name).set(null, null)
        }
        AlanLogger.onDestroy()
        AlanLogger.SHOULD_LOG = false
        VoiceEngine.calls.clear()
        VoiceEngine.androidOptions = "{\"hidden\":false}"
        // The microphone hands over its samples as they are spoken, not all at once.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                Thread.sleep(20)
                return sizeInShorts
            }
        })
    }

    fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    fun MainActivity.navController(): NavController =
        (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController

    fun MainActivity.destination() = navController().currentDestination!!.id

    /**
     * The view of the screen that navigation shows now.
     */
    fun MainActivity.screen(): View? =
        supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment?.view

    companion object {
        val studio: StudioServer by lazy {
            StudioServer(File("stubs/studio")).also { System.setProperty("playground.endpoint", it.httpUrl()) }
        }

        fun waitUntil(what: String, timeoutMillis: Long = 10_000, condition: () -> Boolean) {
            val deadline = System.currentTimeMillis() + timeoutMillis
            while (!condition()) {
                if (System.currentTimeMillis() > deadline) {
                    throw AssertionError("Timed out waiting for $what")
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                Thread.sleep(10)
            }
        }

        /**
         * Lets the main looper and the engine's thread run for a while.
         */
        fun settle(millis: Long = 200) {
            val end = System.currentTimeMillis() + millis
            waitUntil("nothing", millis + 5_000) { System.currentTimeMillis() >= end }
        }

        /**
         * An event from the voice service, delivered as the engine delivers it.
         */
        fun serviceEvent(alan: Alan, event: String, payload: String) {
            val onEvent = Alan::class.java.getDeclaredMethod("onEvent", String::class.java, String::class.java)
            onEvent.isAccessible = true
            onEvent.invoke(alan, event, payload)
        }

        private fun alanField(name: String) =
            Alan::class.java.getDeclaredField(name).apply { isAccessible = true }
    }
}
