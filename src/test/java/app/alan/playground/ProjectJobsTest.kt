/*
 * Robolectric tests of the project list and the project screen, run against the stub studio server
 * that HostTest sets up. The studio config fills a RecyclerView whose row titles are read back.
 * Tapping a row opens the web view screen, where the voice button connects with that project's
 * key. Commands played through the button then drive page loads and JavaScript calls.
 * VoiceEngine.calls records engine calls as strings, so connection arguments are checked by
 * matching those strings. One test moves the endpoint through a system property and clears
 * AlanService's cached service by reflection.
 */
package app.alan.playground

import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.alan.playground.network.AlanService

import com.valratro.alansdk.Alan
import com.valratro.alansdk.AlanState
import com.valratro.alansdk.logging.AlanLogger

import nativelib.VoiceEngine

import org.json.JSONObject
import org.json.JSONTokener

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class ProjectJobsTest : HostTest() {

    private fun MainActivity.projectList(): RecyclerView = findViewById(R.id.project_list)

    /**
     * Reads project_name from each row in child order; only rows laid out as children are counted.
     */
    private fun MainActivity.rowNames(): List<String> = projectList().let { list ->
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.project_name).text.toString() }
    }

    @Test
    fun startOpensTheProjectListWithLoggingToFile() {
        val activity = start()

        assertEquals(R.id.mainFragment, activity.destination())
        // Logging is set up at start: Timber has at least one tree, and an AlanLogger.i line can
        // be read back from the basic log file with its level letter in front.
        assertTrue(Timber.treeCount() > 0)
        AlanLogger.i("started")
        assertTrue(AlanLogger.readLogsFromFile(AlanLogger.LogLevel.BASIC).contains("I started"))
    }

    @Test
    fun everyProjectOfTheStudioConfigGetsARow() {
        val activity = start()

        waitUntil("the project rows") { activity.projectList().childCount == 3 }
        // Order matters: rows follow the config's project order.
        assertEquals(listOf("Weather", "Food Ordering", "Bank Assistant"), activity.rowNames())
    }

    @Test
    fun aFailedFetchLeavesTheListAsItWas() {
        val activity = start()
        waitUntil("the project rows") { activity.projectList().childCount == 3 }
        // Points the endpoint at a path the stub does not serve; the finally block restores it and
        // resets the API again, so later tests, which share this JVM property and the AlanService
        // object, see the working server.
        val endpoint = System.getProperty("playground.endpoint")
        try {
            System.setProperty("playground.endpoint", endpoint + "missing/")
            resetApi()
            // Calling onStart on the first child fragment again starts a new fetch without
            // rebuilding the view, so the assertion below can check that the failed fetch left all
            // three rows.
            activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
                .childFragmentManager.fragments[0].onStart()
            settle(500)
        } finally {
            System.setProperty("playground.endpoint", endpoint)
            resetApi()
        }
        assertEquals(3, activity.projectList().childCount)
    }

    private fun resetApi() {
        // Sets AlanService's private service field to null by reflection, with the object itself
        // as receiver; the tests call this after each endpoint change and rely on the next request
        // building its client from the property again.
        AlanService::class.java.getDeclaredField("service").apply { isAccessible = true }.set(AlanService, null)
    }

    /**
     * Shared setup: opens the second row and returns only once the button is both ONLINE and
     * visible.
     */
    private fun openSecondProject(): MainActivity {
        val activity = start()
        waitUntil("the project rows") { activity.projectList().childCount == 3 }
        activity.projectList().getChildAt(1).performClick()
        waitUntil("the project screen") { activity.destination() == R.id.webViewFragment }
        waitUntil("the button to go online") { activity.button!!.state == AlanState.ONLINE && activity.button!!.visibility == View.VISIBLE }
        return activity
    }

    @Test
    fun tappingARowOpensTheProjectConnectedWithItsKey() {
        val activity = openSecondProject()

        assertEquals("Food Ordering", activity.findViewById<TextView>(R.id.project_name).text.toString())
        val label = shadowOf(activity.findViewById<ImageView>(R.id.dev_btn).drawable).createdFromResId
        assertEquals(R.drawable.label_dev_small, label)
        // The engine's init call must carry the studio server and the second project's key.
        assertTrue(VoiceEngine.calls.contains("init wss://studio.alan.app food-ordering/stage null android:alanplayground"))

        activity.findViewById<View>(R.id.back).performClick()
        waitUntil("the list") { activity.destination() == R.id.mainFragment }
        // Leaving the project hides the button and leaves the SDK instance not inited.
        assertEquals(View.GONE, activity.button!!.visibility)
        assertTrue(!Alan.getInstance(activity).isInited)
    }

    @Test
    fun aCommandWithAPageLoadsItAndQueuedCommandsReachThePageInOrderOnceLoaded() {
        val activity = openSecondProject()
        val webView = activity.findViewById<WebView>(R.id.webview)

        // A command without a page loads nothing, and since no page has finished loading it is
        // held rather than evaluated.
        activity.button!!.playCommand("{\"step\":0}", null)
        settle()
        assertEquals(null, shadowOf(webView).lastLoadedUrl)
        // A page command loads that page's URL; the step after it is queued as well, so nothing is
        // evaluated until onPageFinished.
        activity.button!!.playCommand("{\"page\":\"orders\"}", null)
        activity.button!!.playCommand("{\"step\":1}", null)
        waitUntil("the page to load") { shadowOf(webView).lastLoadedUrl == "https://console.example/examples/orders" }
        settle()
        assertEquals(null, shadowOf(webView).lastEvaluatedJavascript)

        // Finishing the load releases the queue in order; each command goes out as getData with
        // its JSON escaped as a JavaScript string, and the next one is evaluated only after the
        // previous callback returns, hence invoking the callback inside the loop.
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        for (command in listOf("""{\"step\":0}""", """{\"page\":\"orders\"}""", """{\"step\":1}""")) {
            assertEquals("""getData({ data:"$command"});""", shadowOf(webView).lastEvaluatedJavascript)
            shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue(null)
        }
        // Quotes and backslashes in a command reach the page as they were.
        activity.button!!.playCommand("""{"say":"a \"b\" c\\"}""", null)
        waitUntil("the quoted command") { shadowOf(webView).lastEvaluatedJavascript.contains("say") }
        // Strips the getData wrapper, parses the JavaScript string literal with JSONTokener back
        // into the command JSON, then reads say, so the escaping must round-trip both the quote
        // and the backslash.
        val literal = shadowOf(webView).lastEvaluatedJavascript.removePrefix("getData({ data:").removeSuffix("});")
        assertEquals("a \"b\" c\\", JSONObject(JSONTokener(literal).nextValue() as String).getString("say"))
        assertEquals(View.VISIBLE, webView.visibility)
    }
}
