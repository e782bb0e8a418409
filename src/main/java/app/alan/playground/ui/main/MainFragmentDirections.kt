/*
 * Builds the typed navigation actions that lead away from the main screen. Each companion factory
 * returns a NavDirections. The web view and video actions use private data classes that hold their
 * arguments and pack them into a Bundle when the navigation component reads arguments. The info
 * and proof-of-concept actions use ActionOnlyNavDirections with no arguments. The global web view
 * action comes from MainNavDirections.
 */
package app.alan.playground.ui.main

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import app.alan.playground.MainNavDirections
import app.alan.playground.R
import app.alan.playground.network.model.Project
import app.alan.playground.video.data.VideoConfig
import com.valratro.alansdk.alanbase.SdkParams
import java.io.Serializable

class MainFragmentDirections private constructor() {
  /**
   * Both arguments default to null, so the fragment's call with only a project leaves qrResult
   * null.
   */
  private data class ActionMainFragmentToWebViewFragment(
    val project: Project? = null,
    val qrResult: SdkParams? = null,
  ) : NavDirections {
    public override val actionId: Int = R.id.action_mainFragment_to_webViewFragment

    @Suppress("CAST_NEVER_SUCCEEDS")
    public override val arguments: Bundle
      get() {
        val result = Bundle()
        // The put method is chosen at run time by the argument class's interfaces, with Parcelable
        // checked first. If the class implements neither interface, the "project" key is left out
        // without any error.
        if (Parcelable::class.java.isAssignableFrom(Project::class.java)) {
          result.putParcelable("project", this.project as Parcelable?)
        } else if (Serializable::class.java.isAssignableFrom(Project::class.java)) {
          result.putSerializable("project", this.project as Serializable?)
        }
        // The same choice applies to SdkParams under the "qr_result" key, and a null qrResult is
        // still written under that key when a branch matches.
        if (Parcelable::class.java.isAssignableFrom(SdkParams::class.java)) {
          result.putParcelable("qr_result", this.qrResult as Parcelable?)
        } else if (Serializable::class.java.isAssignableFrom(SdkParams::class.java)) {
          result.putSerializable("qr_result", this.qrResult as Serializable?)
        }
        return result
      }
  }

  /**
   * The config argument is required and has no default.
   */
  private data class ActionMainFragmentToVideoFragment2(
    val config: VideoConfig,
  ) : NavDirections {
    public override val actionId: Int = R.id.action_mainFragment_to_videoFragment2

    @Suppress("CAST_NEVER_SUCCEEDS")
    public override val arguments: Bundle
      get() {
        val result = Bundle()
        if (Parcelable::class.java.isAssignableFrom(VideoConfig::class.java)) {
          result.putParcelable("config", this.config as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(VideoConfig::class.java)) {
          result.putSerializable("config", this.config as Serializable)
        } else {
          // Unlike the web view action, a config class that is neither Parcelable nor Serializable
          // throws when arguments are read, rather than silently leaving the key out.
          throw UnsupportedOperationException(VideoConfig::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
      }
  }

  public companion object {
    public fun actionMainFragmentToWebViewFragment(project: Project? = null,
        qrResult: SdkParams? = null): NavDirections = ActionMainFragmentToWebViewFragment(project,
        qrResult)

    public fun actionMainFragmentToInfoFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_mainFragment_to_infoFragment)

    public fun actionMainFragmentToPOCWebViewFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_mainFragment_to_POCWebViewFragment)

    public fun actionMainFragmentToVideoFragment2(config: VideoConfig): NavDirections =
        ActionMainFragmentToVideoFragment2(config)

    public fun actionGlobalWebViewFragment(project: Project? = null,
        qrResult: SdkParams? = null): NavDirections =
        MainNavDirections.actionGlobalWebViewFragment(project, qrResult)
  }
}
