/*
 * Wraps a single nullable string as a `ParcelableMessage`. The value is written with
 * `writeString`, read back in the private constructor, and rebuilt through the static `CREATOR`
 * that `@JvmField` exposes.
 */
package com.obleno.obfuscated.parcel

import android.os.Parcel
import android.os.Parcelable
import com.obleno.obfuscated.wearable.ParcelableMessage

internal class ParcelableString(
    private val value: String?
) : ParcelableMessage() {

    /**
     * A null value written earlier comes back as null here.
     */
    private constructor(parcel: Parcel) : this(parcel.readString())

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(value)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ParcelableString> = object : Parcelable.Creator<ParcelableString> {
            override fun createFromParcel(parcel: Parcel): ParcelableString = ParcelableString(parcel)
            override fun newArray(size: Int): Array<ParcelableString?> = arrayOfNulls(size)
        }
    }
}
