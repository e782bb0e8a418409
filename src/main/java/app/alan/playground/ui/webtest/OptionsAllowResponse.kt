package app.alan.playground.ui.webtest

import android.webkit.WebResourceResponse

import java.io.ByteArrayInputStream

/**
 * The local answer to a CORS preflight: 200 with an empty body, allowing any origin, method and
 * header.
 */
object OptionsAllowResponse {
    fun build(): WebResourceResponse = WebResourceResponse(
        "text/plain", "UTF-8", 200, "OK",
        mapOf(
            "Access-Control-Allow-Origin" to "*",
            "Access-Control-Allow-Methods" to "GET, POST, PUT, DELETE, OPTIONS",
            "Access-Control-Allow-Headers" to "*"
        ),
        ByteArrayInputStream(ByteArray(0))
    )
}
