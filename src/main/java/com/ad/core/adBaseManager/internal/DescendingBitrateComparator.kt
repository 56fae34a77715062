package com.ad.core.adBaseManager.internal

internal object DescendingBitrateComparator :
    kotlin.Comparator<com.ad.core.adFetcher.model.MediaFile> {
    override fun compare(
        lhs: com.ad.core.adFetcher.model.MediaFile,
        rhs: com.ad.core.adFetcher.model.MediaFile
    ): Int {
        return (rhs.bitrate ?: 0) - (lhs.bitrate ?: 0)
    }
}
