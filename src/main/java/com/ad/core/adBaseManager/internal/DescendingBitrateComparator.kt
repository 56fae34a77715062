/*
 * Sorts media files by bitrate from highest to lowest, and treats a missing bitrate as zero.
 */
package com.ad.core.adBaseManager.internal

import com.ad.core.adFetcher.model.MediaFile

internal object DescendingBitrateComparator :
    Comparator<MediaFile> {
    override fun compare(
        lhs: MediaFile,
        rhs: MediaFile
    ): Int {
        return (rhs.bitrate ?: 0) - (lhs.bitrate ?: 0)
    }
}
