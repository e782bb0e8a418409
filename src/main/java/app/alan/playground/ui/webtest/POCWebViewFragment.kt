/*
 * Hosts a WebView screen. onCreateView inflates the layout and binds the views. onActivityCreated
 * then hides the header items, wires the info and back buttons, allows third-party cookies and
 * loads a fixed start URL. loadUrl reinstalls the clients and settings on every call, and its
 * onPageFinished sets isPageLoaded, which gates sending. Incoming command data is queued and
 * passed one item at a time to the page's getData function, with each evaluation callback starting
 * the next send.
 */
package app.alan.playground.ui.webtest

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import app.alan.playground.R

import java.util.ArrayDeque
import java.util.Queue

import org.json.JSONObject

import timber.log.Timber

class POCWebViewFragment : Fragment() {


    /**
     * Assigned in onCreateView; reading these lateinit views before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var webView: WebView
    /**
     * Set only by onPageFinished; while it is false, sendData leaves every command in the queue.
     */
    private var isPageLoaded = false
    private lateinit var projectImageView: ImageView
    private lateinit var projectIconView: ImageView
    private lateinit var projectNameView: TextView
    private lateinit var projectEnv: ImageView

    @Volatile
    private var isProcessingCommand: Boolean = false

    /**
     * Holds each command's data object in arrival order; sendData polls from the head.
     */
    private val commandQueue: Queue<JSONObject> = ArrayDeque()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.webview_fragment, container, false)
        projectImageView = rootView.findViewById(R.id.project_image)
        projectIconView = rootView.findViewById(R.id.project_icon)
        projectNameView = rootView.findViewById(R.id.project_name)
        projectEnv = rootView.findViewById(R.id.dev_btn)
        webView = rootView.findViewById(R.id.webview)
        return rootView
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        projectNameView.text = "MS POC"
        projectImageView.visibility = View.GONE
        projectNameView.visibility = View.GONE
        projectIconView.visibility = View.GONE
        projectEnv.setImageDrawable(requireContext().getDrawable(R.drawable.label_prod_small))

        // view!! depends on onCreateView having returned its root view before this callback runs.
        view!!.findViewById<ImageView>(R.id.info).setOnClickListener {
            callFunc()
        }

        view!!.findViewById<ImageView>(R.id.back).setOnClickListener {
            findNavController().popBackStack()
        }

        //Enable 3rd party cookies for this webview
        val cookieManager = CookieManager.getInstance()
        // Third-party cookie acceptance is set per WebView instance, so it targets the WebView
        // bound in onCreateView.
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        val ms =
            "https://apps.powerapps.com/play/00000000-0000-0000-0000-000000000000?source=portal&screenColor=rgba(0%2C%2051%2C%20102%2C%201)"

        loadUrl(ms)
    }


    /**
     * Only commands with a data key are handled, and the cast throws ClassCastException if data is
     * not an object. A page value that arrives before the first load finishes switches the WebView
     * to that example page. The data is queued in either case.
     */
    private fun onNewCommand(command: JSONObject) {
        if (command.has("data")) {
            val data = command.get("data") as JSONObject
            if (!isPageLoaded && data.has("page")) {
                projectImageView.visibility = View.GONE
                projectNameView.visibility = View.GONE
                projectIconView.visibility = View.GONE

                val page = data.getString("page")
                Timber.e("Page: $page")
                loadUrl("https://studio.demo.example/examples/$page")
            }

            commandQueue.offer(data)
            sendData()
        }
    }


    private fun loadUrl(url: String) {

        webView.webChromeClient = POCWebChromeClient()
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                isPageLoaded = true
            }

            // Only OPTIONS requests, matched case-insensitively, get the locally built response.
            // Returning null lets the WebView fetch every other request normally.
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? {
                // Answer CORS preflight requests locally
                if (request?.method?.equals("OPTIONS", true) == true) {
                    return OptionsAllowResponse.build()
                }
                return null
            }
        }

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.databaseEnabled = true
        webView.settings.setAppCacheEnabled(true)
        webView.settings.saveFormData = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.allowContentAccess = true
        webView.settings.allowUniversalAccessFromFileURLs = false
        webView.settings.allowFileAccessFromFileURLs = false
        webView.loadUrl(url)
    }


    /**
     * Clicks the first element with the given class inside the document of the first
     * publishedAppIframe; the evaluation result is only logged.
     */
    private fun callFunc() {
        webView.evaluateJavascript(
            "document.getElementsByClassName('publishedAppIframe')[0].contentDocument.getElementsByClassName('powerapps-icon')[0].click()",
            EvalResultCallback
        )
    }


    /**
     * Sends the head of the queue, then calls itself again from the evaluation callback. The queue
     * therefore drains one command per completed evaluation and stops once it is empty.
     */
    private fun sendData() {
        if (isPageLoaded && commandQueue.size > 0) {
            isProcessingCommand = true
            val data = commandQueue.poll() ?: return
            val json = escapeJson(data)
            Timber.i("Evaluating $json")
            webView.evaluateJavascript("getData($json);", object : ValueCallback<String> {
                override fun onReceiveValue(value: String?) {
                    Timber.i("Evaluation result: $value")
                    sendData()
                }
            })
        }
        isProcessingCommand = false
    }

    /**
     * Wraps the serialized object as a string property named data. Backslashes are escaped before
     * quotes so the added escapes are not doubled: {"a":"b"} becomes { data:"{\"a\":\"b\"}"}.
     */
    private fun escapeJson(command: JSONObject): String {
        val s = command.toString()
        return "{ data:\"${s.replace("\\", "\\\\").replace("\"", "\\\"")}\"}"
    }
}
