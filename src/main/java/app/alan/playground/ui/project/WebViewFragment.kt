/*
 * Shows an Alan project in a WebView and forwards the SDK's voice commands to the loaded page.
 * onActivityCreated fills the header from the navigation args. It connects the SDK either by
 * project key or by scanned QR parameters, and registers onNewCommand as the command callback. A
 * command that carries a page name loads that page. Every command's data goes into
 * pendingCommands, and sendData drains that queue only after onPageFinished has set isPageLoaded.
 * Commands reach the page's getData() one at a time, each sent from the evaluation callback of the
 * one before, so their order is kept.
 */
package app.alan.playground.ui.project

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView

import androidx.navigation.fragment.navArgs
import androidx.navigation.fragment.findNavController

import app.alan.playground.BaseFragment
import app.alan.playground.R
import app.alan.playground.ui.setOnSingleClickListener

import com.valratro.alansdk.AlanConfig
import com.bumptech.glide.Glide

import java.util.ArrayDeque
import java.util.Queue

import org.json.JSONObject

import timber.log.Timber

class WebViewFragment : BaseFragment() {

    private val args: WebViewFragmentArgs by navArgs()

    private lateinit var projectImageView: ImageView
    private lateinit var projectIconView: ImageView
    private lateinit var projectNameView: TextView
    private lateinit var projectEnv: ImageView
    private lateinit var webView: WebView

    /**
     * Commands wait here in arrival order until the page has loaded and the previous evaluation
     * has returned.
     */
    private val pendingCommands: Queue<JSONObject> = ArrayDeque()
    /**
     * Set only by onPageFinished. Until then sendData does nothing, and a command with a page name
     * starts a load.
     */
    private var isPageLoaded = false

    @Volatile
    private var isProcessingCommand = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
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

        val project = args.project
        val qrResult = args.qrResult
        // A project takes priority: the QR branch runs only when no project was passed, and with
        // neither the screen only logs an error.
        when {
            project != null -> {
                projectNameView.text = project.name

                Glide.with(requireContext())
                    .load("https://console.example/${project.icon}")
                    .into(projectIconView)

                Glide.with(requireContext())
                    .load("https://console.example/${project.image}")
                    .into(projectImageView)


                val config = AlanConfig
                    .builder()
                    .setProjectId(project.key)
                    .build()

                getAlanInterface()?.connect(config)

                getAlanInterface()?.registerCommandCallback { commandData: JSONObject -> onNewCommand(commandData) }

                // Any key containing the text prod gets the prod label, and every other key gets
                // the dev label.
                val backgroundDrawable =
                    if (project.key.contains("prod")) R.drawable.label_prod_small else R.drawable.label_dev_small

                projectEnv.setImageDrawable(requireContext().getDrawable(backgroundDrawable))
            }
            qrResult != null -> {
                Glide.with(requireContext())
                    .load(resources.getDrawable(R.drawable.icon_qr))
                    .into(projectIconView)
                // With QR parameters the name is not known at first, so a dash is shown until the
                // options callback below supplies the project name.
                projectNameView.text = "-"

                getAlanInterface()?.connect(qrResult.toConfig())

                getAlanInterface()?.registerCommandCallback { commandData: JSONObject -> onNewCommand(commandData) }

                getAlanInterface()?.registerOptionsCallback { options -> projectNameView.text = options.projectName }
            }
            else -> {
                Timber.e("Cannot handle empty params!")
            }
        }

        val infoBtn: ImageView = requireView().findViewById(R.id.info)
        infoBtn.setOnSingleClickListener {
            findNavController().navigate(R.id.action_webViewFragment_to_logsFragment)
        }

        val backBtn: ImageView = requireView().findViewById(R.id.back)
        backBtn.setOnSingleClickListener {
            // The SDK is notified that the screen is stopping before the fragment is popped off
            // the back stack.
            getAlanInterface()?.onAlanFragmentStop()
            findNavController().popBackStack()
        }
    }

    /**
     * Messages without a data key are ignored. If data is not a JSON object, the cast throws and
     * the message is only logged as a warning.
     */
    private fun onNewCommand(info: JSONObject) {
        if (info.has("data")) {
            try {
                val data = info["data"] as JSONObject
                // While no page has finished loading, a page name hides the header and starts
                // loading that page. The same data is still queued below, so the page also
                // receives it through getData once loaded.
                if (!isPageLoaded && data.has("page")) {
                    projectImageView.visibility = View.GONE
                    projectNameView.visibility = View.GONE
                    projectIconView.visibility = View.GONE

                    val page = data.getString("page")
                    Timber.e("Page: $page")
                    loadUrl("https://console.example/examples/$page")
                }
                pendingCommands.offer(data)
                sendData()
            } catch (e: Exception) {
                Timber.w("Cannot parse: $info")
            }
        }
    }

    private fun loadUrl(path: String) {
        // The clients are set before loadUrl so that onPageFinished is in place for this load. It
        // marks the page loaded, shows the WebView and flushes any commands queued in the
        // meantime.
        webView.webChromeClient = object : WebChromeClient() {}
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                isPageLoaded = true
                webView.visibility = View.VISIBLE

                sendData()
            }
        }

        // JavaScript must be enabled, or the getData calls made by sendData could not run.
        webView.settings.javaScriptEnabled = true
        webView.loadUrl(path)
    }

    private fun sendData() {
        // Each call sends one command, and the evaluation callback calls sendData again, so the
        // queue drains in order. For example, three queued commands take three evaluations, each
        // starting after the previous one returns.
        if (isPageLoaded && pendingCommands.size > 0) {
            isProcessingCommand = true

            val command = pendingCommands.poll() ?: return

            val escapedCommand = escapeJson(command)
            Timber.i("Evaluating $escapedCommand")
            webView.evaluateJavascript("getData($escapedCommand);", object : ValueCallback<String> {
                override fun onReceiveValue(result: String?) {
                    Timber.i("Evaluation result: $result")
                    sendData()
                }
            })
        }
        isProcessingCommand = false
    }

    // Wraps the JSON text as a quoted string literal inside a JS object for the page's getData()
    private fun escapeJson(json: JSONObject): String {
        // For {"a":1} this yields { data:"{\"a\":1}"}, so getData receives an object whose data
        // field holds the command's JSON text rather than a parsed object.
        return "{ data:${JSONObject.quote(json.toString())}}"
    }
}
