/*
 * Provides an empty Parcelable message base: nothing is written to a parcel, and CREATOR always
 * returns a fresh ParcelableMessage whatever the parcel holds.
 */
package com.obleno.obfuscated.wearable

import android.os.Parcel
import android.os.Parcelable

open class ParcelableMessage : Parcelable {

    companion object CREATOR : Parcelable.Creator<ParcelableMessage> {
        override fun createFromParcel(parcel: Parcel): ParcelableMessage = ParcelableMessage()
        override fun newArray(size: Int): Array<ParcelableMessage?> = arrayOfNulls(size)
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {}
}
