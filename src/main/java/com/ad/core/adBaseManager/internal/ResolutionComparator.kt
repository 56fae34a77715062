/*
 * Ranks media files by their smaller dimension, largest first, with a missing width or height
 * counted as zero. Ties fall back to descending bitrate when both bitrates are known.
 */
package com.ad.core.adBaseManager.internal

import com.ad.core.adFetcher.model.MediaFile

internal object ResolutionComparator : Comparator<MediaFile> {
    override fun compare(obj1: MediaFile, obj2: MediaFile): Int {
        var diff =
            minOf(obj2.width ?: 0, obj2.height ?: 0) - minOf(obj1.width ?: 0, obj1.height ?: 0)

        if (diff == 0 && obj1.bitrate != null && obj2.bitrate != null) {
            diff = obj2.bitrate!! - obj1.bitrate!!
        }

        return diff
    }
}
