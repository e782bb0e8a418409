/*
 * Exposes the global web view action from MainNavDirections for the logs screen; the private
 * constructor leaves the companion function as the only entry point.
 */
package app.alan.playground.ui.info

import androidx.navigation.NavDirections
import app.alan.playground.MainNavDirections
import app.alan.playground.network.model.Project
import com.valratro.alansdk.alanbase.SdkParams

class LogsFragmentDirections private constructor() {
    public companion object {
        public fun actionGlobalWebViewFragment(project: Project? = null, qrResult: SdkParams? = null): NavDirections =
                MainNavDirections.actionGlobalWebViewFragment(project, qrResult)
    }
}
