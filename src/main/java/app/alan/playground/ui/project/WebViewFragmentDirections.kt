/*
 * Builds the navigation targets reachable from the web view screen: two actions without arguments
 * for the info and logs screens, and the global web view action, which passes its optional project
 * and QR parameters on to MainNavDirections.
 */
package app.alan.playground.ui.project

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import app.alan.playground.MainNavDirections
import app.alan.playground.R
import app.alan.playground.network.model.Project

import com.valratro.alansdk.alanbase.SdkParams

class WebViewFragmentDirections private constructor() {
  companion object {
    fun actionWebViewFragmentToInfoFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_webViewFragment_to_infoFragment)

    fun actionWebViewFragmentToLogsFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_webViewFragment_to_logsFragment)

    fun actionGlobalWebViewFragment(project: Project? = null, qrResult: SdkParams? = null):
        NavDirections = MainNavDirections.actionGlobalWebViewFragment(project, qrResult)
  }
}
