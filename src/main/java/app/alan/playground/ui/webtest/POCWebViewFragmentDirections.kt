/*
 * Forwards the optional project and qrResult unchanged to MainNavDirections' global WebView
 * action; the private constructor leaves only the companion function for callers.
 */
package app.alan.playground.ui.webtest

import androidx.navigation.NavDirections

import app.alan.playground.MainNavDirections
import app.alan.playground.network.model.Project

import com.valratro.alansdk.alanbase.SdkParams

class POCWebViewFragmentDirections private constructor() {
    companion object{
        fun actionGlobalWebViewFragment(project: Project? = null,
                                        qrResult: SdkParams? = null
        ): NavDirections = MainNavDirections.actionGlobalWebViewFragment(project, qrResult)
    }
}
