/*
 * Carries the single required config argument for navigation: toBundle stores it under the key
 * "config", and fromBundle reads it back and throws if the key is missing or holds null.
 */
package app.alan.playground.video.ui

import android.os.Bundle
import android.os.Parcelable

import androidx.navigation.NavArgs

import app.alan.playground.video.data.VideoConfig

import java.io.Serializable

data class VideoFragmentArgs(
  public val config: VideoConfig
) : NavArgs {
  public fun toBundle(): Bundle {
    val result = Bundle()
    // VideoConfig implements Parcelable, so this first branch is the one taken; the other branches
    // apply the same type check to other kinds of argument.
    if (Parcelable::class.java.isAssignableFrom(VideoConfig::class.java)) {
      result.putParcelable("config", this.config as Parcelable)
    } else if (Serializable::class.java.isAssignableFrom(VideoConfig::class.java)) {
      result.putSerializable("config", this.config as Serializable)
    } else {
      throw UnsupportedOperationException(VideoConfig::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    return result
  }

  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): VideoFragmentArgs {
      // Sets the class loader before any read, so the Parcelable VideoConfig can be rebuilt from
      // the bundle.
      bundle.classLoader = VideoFragmentArgs::class.java.classLoader
      val __config : VideoConfig?
      if (bundle.containsKey("config")) {
        if (Parcelable::class.java.isAssignableFrom(VideoConfig::class.java) ||
            Serializable::class.java.isAssignableFrom(VideoConfig::class.java)) {
          __config = bundle.get("config") as VideoConfig?
        } else {
          throw UnsupportedOperationException(VideoConfig::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        // A key that is present but holds null gets its own error, separate from a missing key.
        if (__config == null) {
          throw IllegalArgumentException("Argument \"config\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"config\" is missing and does not have an android:defaultValue")
      }
      return VideoFragmentArgs(__config)
    }
  }
}
