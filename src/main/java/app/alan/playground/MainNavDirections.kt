/*
 * Builds the navigation action to the web view screen and packs an optional project and QR result
 * into its argument bundle.
 */
package app.alan.playground

import android.os.Bundle
import android.os.Parcelable

import androidx.navigation.NavDirections

import app.alan.playground.network.model.Project

import com.valratro.alansdk.alanbase.SdkParams

import java.io.Serializable

class MainNavDirections private constructor(){
    private data class ActionGlobalWebViewFragment(
            val project: Project? = null,
            val qrResult: SdkParams? = null
    ) : NavDirections {
        override val actionId: Int
            get() = R.id.action_global_webViewFragment

        override val arguments: Bundle
            get() {
                val result = Bundle()
                // Project is Serializable and not Parcelable, so this check fails and the next
                // branch stores it; a null project is still stored under the key.
                if (Parcelable::class.java.isAssignableFrom(Project::class.java)) {
                    result.putParcelable("project", this.project as Parcelable?)
                } else if (Serializable::class.java.isAssignableFrom(Project::class.java)) {
                    result.putSerializable("project", this.project as Serializable?)
                }
                // A type that is neither Parcelable nor Serializable would be left out of the
                // bundle, and the destination would find no qr_result.
                if (Parcelable::class.java.isAssignableFrom(SdkParams::class.java)) {
                    result.putParcelable("qr_result", this.qrResult as Parcelable?)
                } else if (Serializable::class.java.isAssignableFrom(SdkParams::class.java)) {
                    result.putSerializable("qr_result", this.qrResult as Serializable?)
                }
                return result
            }
    }

    companion object {

        /**
         * Both arguments default to null, and MainActivity passes only qrResult.
         */
        fun actionGlobalWebViewFragment(
                project: Project? = null,
                qrResult: SdkParams? = null
        ): NavDirections = ActionGlobalWebViewFragment(project, qrResult)
    }
}
