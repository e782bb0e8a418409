/*
 * Logs the string result of a WebView JavaScript evaluation at info level through Timber.
 */
package app.alan.playground.ui.webtest

import android.webkit.ValueCallback

import timber.log.Timber

internal object EvalResultCallback : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        Timber.i("Eval result: $value")
    }

}
