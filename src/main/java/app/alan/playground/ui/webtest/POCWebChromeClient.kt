/*
 * A WebChromeClient with no overrides, so the WebView keeps default chrome behaviour.
 */
package app.alan.playground.ui.webtest

import android.webkit.WebChromeClient

class POCWebChromeClient : WebChromeClient()
