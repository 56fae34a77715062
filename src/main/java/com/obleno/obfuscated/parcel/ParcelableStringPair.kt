/*
 * Holds two nullable strings as a `ParcelableMessage`. `writeToParcel` writes `first` and then
 * `second`, and the private constructor reads them in that same order when the `CREATOR` companion
 * rebuilds the object.
 */
package com.obleno.obfuscated.parcel

import android.os.Parcel
import android.os.Parcelable
import com.obleno.obfuscated.wearable.ParcelableMessage

internal class ParcelableStringPair(val first: String?, val second: String?) : ParcelableMessage() {
    override fun describeContents(): Int = 0
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(this.first)
        parcel.writeString(this.second)
    }

    /**
     * Field order here must match `writeToParcel`.
     */
    private constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString())
    companion object CREATOR: Parcelable.Creator<ParcelableStringPair> {
        override fun createFromParcel(parcel: Parcel): ParcelableStringPair = ParcelableStringPair(parcel)

        override fun newArray(size: Int): Array<ParcelableStringPair?> = arrayOfNulls(size)
    }
}
