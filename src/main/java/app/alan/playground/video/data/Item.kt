/*
 * A parcelable text entry with an optional numeric ts, which Gson maps from the JSON keys text and
 * ts.
 */
package app.alan.playground.video.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Item(
    @SerializedName("text") val text: String,
    @SerializedName("ts") val ts: Double? = null): Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(text)
        // A 1 or 0 flag comes before the double so that a null ts survives the round trip.
        if (ts != null) {
            parcel.writeInt(1)
            parcel.writeDouble(ts)
        }else{
            parcel.writeInt(0)
        }
    }

    class Creator : Parcelable.Creator<Item> {
        override fun createFromParcel(parcel: Parcel): Item {
            // Fields are read back in the order they were written: text, then the flag, then ts
            // only when the flag is set.
            return Item(parcel.readString()!!, if (parcel.readInt() != 0) parcel.readDouble() else null)
        }

        override fun newArray(size: Int): Array<Item?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Item> = Creator()
    }
}
