/*
 * Carries an id, optional label and four long timing values as a `ParcelableMessage`. All six
 * fields are always written and read in one fixed order, and the `CREATOR` companion rebuilds
 * instances from a Parcel.
 */
package com.obleno.obfuscated.parcel

import android.os.Parcel
import android.os.Parcelable
import com.obleno.obfuscated.wearable.ParcelableMessage

/**
 * The defaults apply only when building in code. For example, `ParcelableTimedRange("a")` holds
 * `"a"`, null, -1, -1, 0 and 1, and writes all six.
 */
internal class ParcelableTimedRange(
        private val id: String?,
        private val label: String? = null,
        private val startTime: Long = -1,
        private val endTime: Long = -1,
        private val delay: Long = 0,
        private val duration: Long = 1
    ) : ParcelableMessage() {

        /**
         * Reads every field explicitly, so the defaults never apply when rebuilding from a Parcel;
         * the order must match `writeToParcel` exactly.
         */
        private constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readLong(),
            parcel.readLong(),
            parcel.readLong(),
            parcel.readLong()
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(id)
            parcel.writeString(label)
            parcel.writeLong(startTime)
            parcel.writeLong(endTime)
            parcel.writeLong(delay)
            parcel.writeLong(duration)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<ParcelableTimedRange> {
            override fun createFromParcel(parcel: Parcel): ParcelableTimedRange = ParcelableTimedRange(parcel)

            override fun newArray(size: Int): Array<ParcelableTimedRange?> = arrayOfNulls(size)
        }
    }
