/*
 * Carries two nullable strings as a `ParcelableMessage`, written and read in the same
 * first-then-second order. The companion object named `CREATOR` acts as the creator the framework
 * uses to rebuild instances.
 */
package com.obleno.obfuscated.parcel

import android.os.Parcel
import android.os.Parcelable
import com.obleno.obfuscated.wearable.ParcelableMessage

internal class ParcelableNamedPair(
    val first: String?,
    val second: String?
) : ParcelableMessage() {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(this.first)
        parcel.writeString(this.second)
    }

    /**
     * Reads must follow the write order in `writeToParcel`, or the two values come back swapped.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString()
    )

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<ParcelableNamedPair> {
        override fun createFromParcel(parcel: Parcel): ParcelableNamedPair = ParcelableNamedPair(parcel)

        override fun newArray(size: Int): Array<ParcelableNamedPair?> = arrayOfNulls(size)
    }
}
