/*
 * Carries this screen's two optional navigation arguments, a project and scanned SDK parameters,
 * to and from a Bundle under the keys project and qr_result. toBundle picks putParcelable or
 * putSerializable for each type by checking at run time which interface its class implements.
 * fromBundle reads the same keys back, so both methods must keep their keys in step.
 */
package app.alan.playground.ui.project

import android.os.Bundle
import android.os.Parcelable

import androidx.navigation.NavArgs

import app.alan.playground.network.model.Project

import com.valratro.alansdk.alanbase.SdkParams

import java.io.Serializable

data class WebViewFragmentArgs(
    val project: Project? = null,
    val qrResult: SdkParams? = null
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        // Parcelable is tested first, so a class implementing both interfaces is stored as
        // Parcelable, and a class implementing neither is left out of the bundle.
        if (Parcelable::class.java.isAssignableFrom(Project::class.java)) {
            result.putParcelable("project", this.project as Parcelable?)
        } else if (Serializable::class.java.isAssignableFrom(Project::class.java)) {
            result.putSerializable("project", this.project as Serializable?)
        }
        if (Parcelable::class.java.isAssignableFrom(SdkParams::class.java)) {
            result.putParcelable("qr_result", this.qrResult as Parcelable?)
        } else if (Serializable::class.java.isAssignableFrom(SdkParams::class.java)) {
            result.putSerializable("qr_result", this.qrResult as Serializable?)
        }
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): WebViewFragmentArgs {
            // The bundle's class loader is set so that the app's own classes can be unmarshalled
            // when the values are read.
            bundle.classLoader = WebViewFragmentArgs::class.java.getClassLoader()
            val __project : Project?
            if (bundle.containsKey("project")) {
                if (Parcelable::class.java.isAssignableFrom(Project::class.java) ||
                        Serializable::class.java.isAssignableFrom(Project::class.java)) {
                    __project = bundle.get("project") as Project?
                } else {
                    // Reached only when the type implements neither interface, in which case
                    // toBundle could not have stored a value under this key.
                    throw UnsupportedOperationException(Project::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
            } else {
                __project = null
            }
            val __qrResult : SdkParams?
            if (bundle.containsKey("qr_result")) {
                if (Parcelable::class.java.isAssignableFrom(SdkParams::class.java) ||
                        Serializable::class.java.isAssignableFrom(SdkParams::class.java)) {
                    __qrResult = bundle.get("qr_result") as SdkParams?
                } else {
                    throw UnsupportedOperationException(SdkParams::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
            } else {
                __qrResult = null
            }
            return WebViewFragmentArgs(__project, __qrResult)
        }
    }
}
