/*
 * Produces NavDirections for leaving the info screen toward the web view. The local action
 * supplies its action id and packs project and qrResult into a Bundle under "project" and
 * "qr_result". The global action is delegated to MainNavDirections. The private constructor leaves
 * the companion functions as the only way in.
 */
package app.alan.playground.ui.info

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import app.alan.playground.MainNavDirections
import app.alan.playground.R
import app.alan.playground.network.model.Project
import com.valratro.alansdk.alanbase.SdkParams
import java.io.Serializable

class InfoFragmentDirections private constructor() {
  /**
   * A data class, so two actions with equal project and qrResult compare equal.
   */
  private data class ActionInfoFragmentToWebViewFragment(
    val project: Project? = null,
    val qrResult: SdkParams? = null,
  ) : NavDirections {
    override val actionId: Int
      get() = R.id.action_infoFragment_to_webViewFragment

    override val arguments: Bundle
      get() {
        val __result = Bundle()
        // Picks the Bundle method from the class of Project at runtime: Parcelable wins over
        // Serializable, and if Project is neither the key is left out. A null project is still
        // written under the key.
        if (Parcelable::class.java.isAssignableFrom(Project::class.java)) {
          __result.putParcelable("project", project as Parcelable?)
        } else if (Serializable::class.java.isAssignableFrom(Project::class.java)) {
          __result.putSerializable("project", project as Serializable?)
        }
        // Same choice for SdkParams under "qr_result".
        if (Parcelable::class.java.isAssignableFrom(SdkParams::class.java)) {
          __result.putParcelable("qr_result", qrResult as Parcelable?)
        } else if (Serializable::class.java.isAssignableFrom(SdkParams::class.java)) {
          __result.putSerializable("qr_result", qrResult as Serializable?)
        }
        return __result
      }
  }

  public companion object {
    public fun actionInfoFragmentToWebViewFragment(project: Project? = null,
        qrResult: SdkParams? = null): NavDirections = ActionInfoFragmentToWebViewFragment(project,
        qrResult)

    /**
     * Gives the same directions as MainNavDirections, so callers can reach the global action
     * through this class.
     */
    public fun actionGlobalWebViewFragment(project: Project? = null,
        qrResult: SdkParams? = null): NavDirections =
        MainNavDirections.actionGlobalWebViewFragment(project, qrResult)
  }
}
