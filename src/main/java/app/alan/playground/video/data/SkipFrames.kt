/*
 * Holds an optional start/end pair that Gson maps by name and that can be passed in a Parcel. Each
 * field is written as an int presence flag followed by the double only when present.
 * createFromParcel reads them back in the same order; for example, start=2.5 and end=null write 1,
 * 2.5, 0.
 */
package app.alan.playground.video.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class SkipFrames(
        @SerializedName("start") val start: Double? = null,
        @SerializedName("end") val end: Double? = null
) : Parcelable {
    /**
     * The write order must match the read order in createFromParcel exactly.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            if (start != null) {
                writeInt(1)
                writeDouble(start)
            } else {
                writeInt(0)
            }
            if (end != null) {
                writeInt(1)
                writeDouble(end)
            } else {
                writeInt(0)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR because Android looks up that static field to unparcel the
     * type.
     */
    companion object CREATOR : Parcelable.Creator<SkipFrames> {
        override fun createFromParcel(parcel: Parcel): SkipFrames {
            return SkipFrames(
                    if (parcel.readInt() != 0) parcel.readDouble() else null,
                    if (parcel.readInt() != 0) parcel.readDouble() else null
            )
        }

        override fun newArray(size: Int): Array<SkipFrames?> {
            return arrayOfNulls(size)
        }
    }
}
