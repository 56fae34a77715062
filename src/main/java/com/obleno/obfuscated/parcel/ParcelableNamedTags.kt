/*
 * Carries a nullable name, a nullable string list and an int count as a `ParcelableMessage`. They
 * are written in that order and read back by the private constructor through the `CREATOR`
 * companion.
 */
package com.obleno.obfuscated.parcel

import android.os.Parcel
import android.os.Parcelable
import com.obleno.obfuscated.wearable.ParcelableMessage

/**
 * `count` is stored as given; nothing ties it to the size of `tags`.
 */
internal class ParcelableNamedTags(val name: String?, val tags: List<String>?, val count: Int) : ParcelableMessage() {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(this.name)
        parcel.writeStringList(this.tags)
        parcel.writeInt(this.count)
    }

    /**
     * `createStringArrayList` yields null when a null list was written, so a null `tags` survives
     * the round trip.
     */
    private constructor(parcel: Parcel) : this(parcel.readString(), parcel.createStringArrayList(), parcel.readInt())

    override fun describeContents(): Int = 0

    companion object CREATOR: Parcelable.Creator<ParcelableNamedTags> {
        override fun createFromParcel(parcel: Parcel): ParcelableNamedTags = ParcelableNamedTags(parcel)

        override fun newArray(size: Int): Array<ParcelableNamedTags?> = arrayOfNulls(size)
    }
}
