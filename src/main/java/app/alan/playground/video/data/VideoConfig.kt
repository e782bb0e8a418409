/*
 * Holds video settings that Gson reads from JSON under the given keys and that Android passes
 * between components as a Parcelable; skipFrames and outputUrl may be null.
 */
package app.alan.playground.video.data

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.parcelize.Parcelize

@Parcelize
data class VideoConfig(
    @SerializedName("items") val items : List<Item>,
    @SerializedName("videoHash") val videoHash : String,
    @SerializedName("videoUrl") val videoUrl : String,
    @SerializedName("skipFrames") val skipFrames: List<SkipFrames>?,
    @SerializedName("outputUrl") val outputUrl : String?
):Parcelable
