/*
 * Robolectric tests, built on HostTest, that drive the info screen, the logs dialog and the web
 * screen through real clicks and check the intents, navigation destinations and texts that follow.
 * Each test calls start() for a fresh MainActivity, clicks a view, then polls with waitUntil,
 * which idles the main looper between checks, because navigation and SDK state do not change in
 * the same call as the click. Intents the activity starts are read back from its shadow one at a
 * time, in the order they were started. The logs test first opens a project so that an options
 * event is logged. The web test calls the WebViewClient directly with hand-built requests instead
 * of loading anything.
 */
package app.alan.playground

import android.content.Intent
import android.net.Uri
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView

import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView

import app.alan.playground.network.model.Project
import app.alan.playground.ui.info.LogsFragment
import app.alan.playground.ui.main.MainFragmentDirections

import com.valratro.alansdk.AlanState

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InfoLogsAndPocJobsTest : HostTest() {

    /**
     * nextStartedActivity removes the oldest started intent from the shadow's queue, so each call
     * returns the next one, and the asserts that follow must match the order of the clicks.
     */
    private fun MainActivity.nextIntent(): Intent = shadowOf(this).nextStartedActivity

    private fun MainActivity.clickLink(text: String) {
        val view = findViewById<TextView>(R.id.text)
        val spanned = view.text as Spanned
        // lastIndexOf picks the final place the text appears, so a link word that also appears
        // earlier in plain text still resolves to the span near the end; single() fails the test
        // if no ClickableSpan, or more than one, covers that range.
        val start = spanned.toString().lastIndexOf(text)
        spanned.getSpans(start, start + text.length, ClickableSpan::class.java).single().onClick(view)
    }

    @Test
    fun theInfoScreenStartsEachContactAndLinkAndGoesBack() {
        val activity = start()
        activity.findViewById<View>(R.id.info).performClick()
        waitUntil("the info screen") { activity.findViewById<View?>(R.id.info_mail_layout) != null }

        activity.findViewById<View>(R.id.info_mail_layout).performClick()
        // The mail row starts a chooser; the SENDTO intent it wraps is the chooser's EXTRA_INTENT,
        // with a bare mailto: URI as data and the recipient carried in EXTRA_EMAIL as a
        // one-element array.
        val mail = activity.nextIntent()
        assertEquals(Intent.ACTION_CHOOSER, mail.action)
        val email = mail.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, email.action)
        assertEquals(Uri.parse("mailto:"), email.data)
        assertEquals("support@playground.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())

        activity.findViewById<View>(R.id.info_phone_layout).performClick()
        activity.nextIntent().let {
            assertEquals(Intent.ACTION_DIAL, it.action)
            assertEquals("tel:+15550100100", it.dataString)
        }
        // Maps each social icon to the URL its ACTION_VIEW intent must carry; each click is
        // followed by one nextIntent call, so every icon's intent is checked on its own.
        val social = mapOf(
            R.id.twitter_icon to "https://twitter.com/playgroundapp",
            R.id.linked_icon to "http://linkedin.com/company/playgroundapp",
            R.id.facebook_icon to "https://www.facebook.com/playgroundapp/",
            R.id.instagramm_icon to "https://www.instagram.com/playgroundapp/",
            R.id.youtube_icon to "https://www.youtube.com/channel/PLAYGROUND_CHANNEL_ID"
        )
        for ((icon, url) in social) {
            activity.findViewById<View>(icon).performClick()
            activity.nextIntent().let {
                assertEquals(Intent.ACTION_VIEW, it.action)
                assertEquals(url, it.dataString)
            }
        }
        activity.clickLink("Voice Studio")
        assertEquals("https://playground.example/", activity.nextIntent().dataString)
        // The version label must match this exact string.
        assertEquals("2.4.0(165245253)", activity.findViewById<TextView>(R.id.version_name).text.toString())

        activity.findViewById<View>(R.id.back).performClick()
        waitUntil("the list") { activity.destination() == R.id.mainFragment }
    }

    @Test
    fun hereOnTheInfoScreenOpensTheSurveyProject() {
        val activity = start()
        activity.findViewById<View>(R.id.info).performClick()
        waitUntil("the info screen") { activity.findViewById<View?>(R.id.info_mail_layout) != null }

        // Unlike the other links, the "here" span navigates inside the app: the test waits for the
        // project screen titled Survey on the webViewFragment destination.
        activity.clickLink("here")

        waitUntil("the survey screen") { activity.findViewById<TextView?>(R.id.project_name)?.text == "Survey" }
        assertEquals(R.id.webViewFragment, activity.destination())
    }

    /**
     * The logs dialog belongs to the NavHostFragment's child fragment manager, not to the
     * activity's; single() fails if it is missing or shown twice.
     */
    private fun MainActivity.logs(): LogsFragment =
        (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .childFragmentManager.fragments.filterIsInstance<LogsFragment>().single()

    @Test
    fun theLogsDialogShowsTheBasicAndTheEventsLog() {
        val activity = start()
        // The stub config yields three rows; opening the first one and waiting for ONLINE means
        // the options event is in the events log before the dialog opens.
        waitUntil("the project rows") { activity.findViewById<RecyclerView>(R.id.project_list).childCount == 3 }
        activity.findViewById<RecyclerView>(R.id.project_list).getChildAt(0).performClick()
        waitUntil("the options event") { activity.button!!.state == AlanState.ONLINE }
        // With a project open, the info button leads to the logs dialog; on the list, as in the
        // first test, it leads to the info screen.
        activity.findViewById<View>(R.id.info).performClick()
        waitUntil("the logs dialog") { activity.destination() == R.id.logsFragment }
        settle()
        val dialog = activity.logs().requireView()
        val text = dialog.findViewById<TextView>(R.id.text)
        val segments = dialog.findViewById<android.view.ViewGroup>(R.id.switch_button)
        // Segment 0 shows the basic log, which has the connection line but no events; segment 1
        // switches the same TextView to the events log, and going back to segment 0 restores the
        // basic text.
        assertTrue(text.text.contains("I Connecting to the wss://studio.alan.app, with projectId: weather-demo/prod"))
        assertFalse(text.text.contains("New event"))

        segments.getChildAt(1).performClick()
        assertTrue(text.text.contains("I New event: \"options\""))
        assertFalse(text.text.contains("Connecting to the"))
        segments.getChildAt(0).performClick()
        assertTrue(text.text.contains("Connecting to the"))

        dialog.findViewById<View>(R.id.logs_close).performClick()
        waitUntil("the project screen") { activity.destination() == R.id.webViewFragment }
    }

    /**
     * Only the HTTP method varies between these requests, so the two checks below show that the
     * method alone decides whether the client answers the request itself.
     */
    private fun request(method: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse("https://apps.example/api")
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = method
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    @Test
    fun thePocScreenLoadsItsPageAndAnswersPreflightsLocally() {
        val activity = start()
        // Reaches the web screen by navigating the controller with the generated action, not by
        // clicking.
        activity.navController().navigate(MainFragmentDirections.actionMainFragmentToPOCWebViewFragment())
        waitUntil("the poc screen") { activity.findViewById<WebView?>(R.id.webview) != null }
        val webView = activity.findViewById<WebView>(R.id.webview)

        assertTrue(shadowOf(webView).lastLoadedUrl.startsWith("https://apps.powerapps.com/play/"))
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        val client = shadowOf(webView).webViewClient
        // An OPTIONS preflight is answered locally with 200 and a wildcard allow-origin header;
        // GET gets null, which by WebViewClient rules lets the WebView load the request itself.
        val preflight = client.shouldInterceptRequest(webView, request("OPTIONS"))!!
        assertEquals(200, preflight.statusCode)
        assertEquals("*", preflight.responseHeaders["Access-Control-Allow-Origin"])
        assertNull(client.shouldInterceptRequest(webView, request("GET")))

        // On this screen the info button runs JavaScript in the page and does not navigate; the
        // test checks only that the script names the icon.
        activity.findViewById<View>(R.id.info).performClick()
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("powerapps-icon"))
        activity.findViewById<View>(R.id.back).performClick()
        waitUntil("the list") { activity.destination() == R.id.mainFragment }
    }
}
