/*
 * Carries one nullable string as a `ParcelableMessage`. `writeToParcel` writes it, the private
 * constructor reads it back, and `CREATOR` lets the Parcelable framework rebuild instances.
 */
package com.obleno.obfuscated.parcel

import android.os.Parcel
import android.os.Parcelable
import com.obleno.obfuscated.wearable.ParcelableMessage

internal class ParcelableLabel(private val text: String?) : ParcelableMessage() {

    private constructor(parcel: Parcel) : this(parcel.readString())

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(text)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ParcelableLabel> = object : Parcelable.Creator<ParcelableLabel> {
            override fun createFromParcel(parcel: Parcel): ParcelableLabel = ParcelableLabel(parcel)
            override fun newArray(size: Int): Array<ParcelableLabel?> = arrayOfNulls(size)
        }
    }
}
