/*
 * Offers the global action to the web view screen by passing project and qrResult, both optional
 * and null by default, straight on to MainNavDirections.
 */
package app.alan.playground.video.ui

import androidx.navigation.NavDirections

import app.alan.playground.MainNavDirections
import app.alan.playground.network.model.Project

import com.valratro.alansdk.alanbase.SdkParams

class VideoFragmentDirections private constructor() {
  public companion object {
    public fun actionGlobalWebViewFragment(project: Project? = null, qrResult: SdkParams? = null):
        NavDirections = MainNavDirections.actionGlobalWebViewFragment(project,qrResult)
  }
}
