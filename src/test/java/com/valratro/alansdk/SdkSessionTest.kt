/*
 * Robolectric tests of the SDK session as a caller drives it: the config builder, init and its
 * older forms, stop and restart, events injected with serviceEvent, options, the wake-word service
 * and model download, and script calls. Most results are read from two recorded streams: the
 * strings the callback appends to seen, and the call strings recorded in VoiceEngine.calls. Most
 * tests begin with connect, so their counts start from two init calls and an ONLINE state. The
 * exact init list in the deprecated-init test relies on VoiceEngine.calls holding only the running
 * test's calls.
 */
package com.valratro.alansdk

import android.content.ComponentName
import android.app.DownloadManager
import android.content.Context
import android.content.Intent

import app.alan.playground.HostTest
import app.alan.playground.HostTest.Companion.serviceEvent
import app.alan.playground.HostTest.Companion.settle
import app.alan.playground.HostTest.Companion.waitUntil

import com.valratro.alansdk.events.EventCommand
import com.valratro.alansdk.events.EventOptions
import com.valratro.alansdk.events.EventParsed
import com.valratro.alansdk.events.EventRecognised
import com.valratro.alansdk.events.EventText
import com.valratro.alansdk.logging.AlanLogger
import com.valratro.alansdk.wakeword.ModelDownloader

import nativelib.VoiceEngine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The SDK's session as a caller holding Alan.getInstance(context) uses it, on the engine stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class SdkSessionTest : HostTest() {
    /**
     * The application is used for Alan.getInstance and for the Robolectric shadows that expose
     * started services, broadcast receivers and download requests.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Holds one string per callback, in arrival order; tests compare it as an exact list, so they
     * clear it after connect when only later events count.
     */
    private val seen = mutableListOf<String>()
    /**
     * Turns each callback into a "kind payload" string; a service event that reaches none of these
     * methods, such as dialogId, leaves no trace in seen.
     */
    private val callback = object : AlanCallback() {
        override fun onAlanStateChanged(state: AlanState) { seen += "state $state" }
        override fun onTextEvent(textEvent: EventText) { seen += "text ${textEvent.text}" }
        override fun onRecognizedEvent(event: EventRecognised) { seen += "recognized ${event.text}" }
        override fun onParsedEvent(event: EventParsed) { seen += "parsed ${event.text}" }
        override fun onOptionsReceived(options: EventOptions) { seen += "options ${options.projectName}" }
        override fun onCommand(eventCommand: EventCommand) { seen += "command ${eventCommand.data}" }
        override fun onEvent(event: String, data: String) { seen += "event $event $data" }
    }

    /**
     * After connect this is 2, and each restart that is traced below adds one.
     */
    private fun inits() = VoiceEngine.calls.count { it.startsWith("init ") }
    /**
     * Counts whole-string matches, so the JSON in the call must match character for character.
     */
    private fun sent(call: String) = VoiceEngine.calls.count { it == call }

    /**
     * A connected session, after the restart that the project's first options cause.
     */
    private fun connect(projectId: String = "sdk-demo/stage"): Alan {
        val alan = Alan.getInstance(app)
        alan.registerCallback(callback)
        // initWithConfig returns true only with a project id; the deprecated-init test shows an
        // empty builder being refused.
        assertTrue(alan.initWithConfig(AlanConfig.builder().setProjectId(projectId).build()))
        // Waiting for two inits as well as ONLINE keeps the first ONLINE, reached before the
        // restart, from ending the wait early.
        waitUntil("the session") { inits() == 2 && alan.alanState == AlanState.ONLINE }
        settle()
        return alan
    }

    @Test
    fun theConfigBuilderFillsTheServerAndHandsOutCopies() {
        val builder = AlanConfig.builder().setProjectId("a/prod")
        val built = builder.build()
        // Changing the builder after build must not reach built: the two asserts on built still
        // see the first project and the default server.
        builder.setServer("studio.example.org").setProjectId("b/prod")

        assertEquals(BuildConfig.API_ENDPOINT, built.server)
        assertEquals("a/prod", built.projectId)
        assertEquals("wss://studio.example.org", builder.build().server)
        assertEquals("wss://already.example", AlanConfig.builder().setServer("wss://already.example").build().server)
    }

    @Test
    fun aSessionConnectsReportsItsStatesAndStops() {
        val alan = connect()

        // An init call reads "init server project dialog platform"; with no dialog id the dialog
        // slot reads null.
        assertTrue(VoiceEngine.calls.contains("init wss://studio.alan.app sdk-demo/stage null android:alanplayground"))
        assertTrue(seen.containsAll(listOf("state ONLINE", "options sdk-demo")))
        alan.stop()
        // stop reaches OFFLINE asynchronously, hence the wait; the OFFLINE state is also the last
        // callback seen.
        waitUntil("the session to close") { alan.alanState == AlanState.OFFLINE }
        assertFalse(alan.isInited)
        assertEquals("state OFFLINE", seen.last())
    }

    @Test
    fun theDeprecatedInitFormsConnectAndANullProjectIsRefused() {
        val alan = Alan.getInstance(app)

        // The refused config records no init either, since the list below holds exactly the four
        // deprecated calls.
        assertFalse(alan.initWithConfig(AlanConfig.builder().build()))
        assertFalse(alan.isInited)
        assertTrue(alan.init("old/prod"))
        assertTrue(alan.init("old/prod", "dialog-1"))
        assertTrue(alan.init("studio.example.org", "old/prod", "dialog-2"))
        assertTrue(alan.init("studio.example.org", "old/prod", "dialog-3", "{\"user\":1}"))
        assertEquals(
            listOf(
                "init wss://studio.alan.app old/prod null android:alanplayground",
                "init wss://studio.alan.app old/prod dialog-1 android:alanplayground",
                "init wss://studio.example.org old/prod dialog-2 android:alanplayground",
                "init wss://studio.example.org old/prod dialog-3 android:alanplayground"
            ),
            VoiceEngine.calls.filter { it.startsWith("init ") })
        val button = start().button!!
        assertTrue(button.initSDK("studio.example.org", "old/prod", "dialog-4"))
        assertEquals("init wss://studio.example.org old/prod dialog-4 android:alanplayground", VoiceEngine.calls.last { it.startsWith("init ") })
        assertTrue(button.initSDK("old/prod", "dialog-5"))
        assertEquals("init wss://studio.alan.app old/prod dialog-5 android:alanplayground", VoiceEngine.calls.last { it.startsWith("init ") })
    }

    @Test
    fun playAllowedAndButtonReadyGoOutOncePerInit() {
        val alan = connect()
        val buttonReady = "callScript clientEvent {\"buttonReady\":true}"
        val playAllowed = "callScript clientEvent {\"playAllowed\":true}"
        // connect has already sent each event, so the test compares against these counts instead
        // of zero.
        val before = listOf(sent(buttonReady), sent(playAllowed))

        // A further connect-state change, invoked by reflection with the value 3, must resend
        // neither event; only the restart below, a new init, sends each exactly once more.
        val onConnect = Alan::class.java.getDeclaredMethod("onConnectStateChanged", Int::class.java)
        onConnect.isAccessible = true
        onConnect.invoke(alan, 3)
        settle()
        assertEquals(before, listOf(sent(buttonReady), sent(playAllowed)))

        assertTrue(alan.restart())
        waitUntil("the restart") { alan.alanState == AlanState.ONLINE && sent(buttonReady) == before[0] + 1 }
        settle()
        assertEquals(listOf(before[0] + 1, before[1] + 1), listOf(sent(buttonReady), sent(playAllowed)))
    }

    @Test
    fun everyKindOfEventReachesItsCallbacks() {
        val alan = connect()
        seen.clear()

        serviceEvent(alan, "text", """{"text":"It is sunny"}""")
        serviceEvent(alan, "recognized", """{"text":"weather"}""")
        serviceEvent(alan, "parsed", """{"text":"weather today"}""")
        serviceEvent(alan, "command", """{"data":{"page":"home"}}""")
        serviceEvent(alan, "command", "[1]")
        serviceEvent(alan, "dialogId", """{"dialogId":"dialog-7"}""")
        serviceEvent(alan, "inactivity", """{"seconds":5}""")
        settle()

        // A command whose payload is the array [1] arrives as an empty object, and inactivity, a
        // kind with no dedicated callback, falls through to onEvent with its raw data.
        assertEquals(
            listOf("text It is sunny", "recognized weather", "parsed weather today", "command {\"data\":{\"page\":\"home\"}}",
                "command {}", "event inactivity {\"seconds\":5}"),
            seen)
        assertEquals(AlanState.PROCESS, alan.alanState)
        alan.restart()
        // The dialog id from the dialogId event is carried into the next init string.
        assertTrue(VoiceEngine.calls.last { it.startsWith("init ") }.contains(" dialog-7 "))
    }

    @Test
    fun changedOptionsAreStoredAndRestartOnlyWhenTheyDiffer() {
        val alan = connect()
        VoiceEngine.androidOptions = """{"hidden":false,"screenshots":true,"hideS2TPanel":true,"timeout":5000}"""
        val options = """{"android":${VoiceEngine.androidOptions}}"""

        // Options that differ from the stored ones are applied, here hiding the hint panel, and
        // restart the session once, so inits goes from 2 to 3; the identical options sent again
        // leave it at 3.
        serviceEvent(alan, "options", options)
        settle()
        assertEquals(3, inits())
        assertTrue(alan.isHintPanelHidden)

        serviceEvent(alan, "options", options)
        settle()
        assertEquals(3, inits())
    }

    @Test
    fun wakeWordInTheBackgroundRunsTheNotificationServiceUntilStop() {
        VoiceEngine.androidOptions = """{"hidden":false,"wakeWordInBackground":true}"""
        val alan = connect()

        // Robolectric only records a started service, so the test builds and starts it from the
        // recorded intent itself.
        val started = shadowOf(app).nextStartedService
        assertEquals(ComponentName(app, AlanNotificationService::class.java), started.component)
        val service = Robolectric.buildService(AlanNotificationService::class.java, started).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        // The service's foreground notification must be marked ongoing.
        assertTrue(notification.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)

        alan.stop()
        assertEquals(started.component, shadowOf(app).nextStoppedService.component)
    }

    @Test
    fun anotherWakeWordModelIsDownloaded() {
        val alan = connect()

        serviceEvent(alan, "options", """{"android":{"hidden":false},"wakeWordModel":"model_2.tflite","wakeWordPath":"https://models.example/model_2.tflite"}""")
        settle()

        val downloads = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // The newest request is the one at index requestCount - 1, and it must carry the
        // wakeWordPath URL.
        assertEquals("https://models.example/model_2.tflite", shadowOf(downloads.getRequest(downloads.requestCount - 1L)).uri.toString())

        // Options without a model start no download and say so; a finished one restarts the session.
        assertTrue(AlanLogger.readLogsFromFile(AlanLogger.LogLevel.BASIC).contains("Failed to download new model"))
        // Completing that same download id triggers the third init, after which no receiver whose
        // class name starts with ModelDownloader's remains registered.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloads.requestCount - 1L))
        waitUntil("the restart") { inits() == 3 }
        assertTrue(shadowOf(app).registeredReceivers.none { it.broadcastReceiver.javaClass.name.startsWith(ModelDownloader::class.java.name) })
    }

    @Test
    fun scriptCallsReachTheEngineAndAnswerTheirCallbacks() {
        val alan = connect()
        val answers = mutableListOf<String>()
        val answer = ScriptMethodCallback { type, data, error -> answers += "$type $data $error" }
        seen.clear()

        alan.playText("Hi there", answer)
        alan.playCommand("{\"step\":2}", answer)
        alan.callProjectApi("greet", "{\"name\":\"Ann\"}", answer)
        // With a null params argument the call goes out with an empty object, and a method already
        // prefixed with script:: is not prefixed again, as the expected list shows.
        alan.callProjectApi("script::greet", null)
        alan.sendClientEvent("{\"screen\":\"home\"}")
        // Three calls pass a callback, so three answers are expected; seen gets the command
        // produced by playCommand.
        waitUntil("the answers") { answers.size == 3 && seen.isNotEmpty() }

        assertEquals(
            listOf(
                "callScript play {\"text\":\"Hi there\"}",
                "callScript play {\"data\":{\"data\":{\"step\":2}}}",
                "callScript script::greet {\"name\":\"Ann\"}",
                "callScript script::greet {}",
                "callScript clientEvent {\"screen\":\"home\"}"
            ),
            VoiceEngine.calls.takeLast(5))
        assertEquals("play {\"text\":\"Hi there\"} null", answers[0])
        // playCommand wraps its data twice on the way out, but the command callback sees it with
        // one data level.
        assertEquals(listOf("command {\"data\":{\"step\":2}}"), seen)
    }

    @Test
    fun scriptCallsAreSkippedUntilInitedAndConnected() {
        val alan = Alan.getInstance(app)

        // Neither the call before init nor the one made right after initWithConfig, before the
        // session is connected, may reach the engine.
        alan.playText("before init")
        alan.initWithConfig(AlanConfig.builder().setProjectId("sdk-demo/stage").build())
        alan.callProjectApi("early", "{}")
        settle()

        assertTrue(VoiceEngine.calls.none { it.contains("before init") || it.contains("early") })
    }

    @Test
    fun theVisualStateReachesTheEngineOnlyOnceInited() {
        val alan = Alan.getInstance(app)
        // Before init setVisualState throws IllegalStateException; once connected it goes out as
        // setParams.
        val refused = runCatching { alan.setVisualState("{\"screen\":\"cart\"}") }.exceptionOrNull()
        assertTrue(refused is IllegalStateException)

        connect().setVisualState("{\"screen\":\"cart\"}")
        assertEquals("setParams {\"screen\":\"cart\"}", VoiceEngine.calls.last())
    }
}
