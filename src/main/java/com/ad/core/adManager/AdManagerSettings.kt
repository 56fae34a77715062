/*
 * Holds ad manager configuration that is assembled through the nested Builder. Its chained setters
 * fill builder fields, and build hands them to the private constructor.
 */
package com.ad.core.adManager

import com.ad.core.adBaseManager.AdPlayer
import com.ad.core.cache.AssetQuality
import com.ad.core.cache.CachePolicy

/**
 * The constructor is private, so instances come only from Builder.build.
 */
class AdManagerSettings private constructor(
    val adPlayerInstance: AdPlayer?,
    val cachePolicy: Set<CachePolicy>,
    val assetQuality: AssetQuality,
    val enqueueEnabled: Boolean,
    val videoViewId: Int?
) {

    class Builder {
        var adPlayerInstance: AdPlayer? = null
            private set
        /**
         * build passes this same set object, so later add or remove calls on the builder also
         * change settings that were already built.
         */
        val cachePolicy: MutableSet<CachePolicy> = mutableSetOf()
        /**
         * The defaults are HIGH quality and enqueue enabled, with no player and no view id until
         * they are set.
         */
        var assetQuality: AssetQuality = AssetQuality.HIGH
            private set
        var videoViewId: Int? = null
            private set
        var enqueueEnabled: Boolean = true
            private set

        /**
         * Each setter returns the builder through apply, so calls can be chained.
         */
        fun adPlayerInstance(adsPlayerInstance: AdPlayer) = apply { this.adPlayerInstance = adsPlayerInstance }
        fun addCachePolicy(cachePolicy: CachePolicy) = apply { this.cachePolicy.add(cachePolicy) }
        fun removeCachePolicy(cachePolicy: CachePolicy) = apply { this.cachePolicy.remove(cachePolicy) }
        fun assetQuality(assetQuality: AssetQuality) = apply { this.assetQuality = assetQuality }
        fun videoViewId(vid: Int) = apply { this.videoViewId = vid }
        fun enqueueEnabled(enqueueEnabled: Boolean) = apply { this.enqueueEnabled = enqueueEnabled }

        fun build() = AdManagerSettings(adPlayerInstance, cachePolicy, assetQuality, enqueueEnabled, videoViewId)
    }

    override fun toString(): String =
        "AdManagerSettings (adPlayerInstance = $adPlayerInstance, cachePolicy = $cachePolicy, assetQuality = $assetQuality, enqueueEnabled = $enqueueEnabled, videoViewId = $videoViewId)"
}
