package com.obleno.obfuscated.ad

import com.ad.core.adBaseManager.AdData
import com.ad.core.adFetcher.model.Ad
import com.ad.core.adFetcher.model.CompanionVast
import com.ad.core.adFetcher.model.Creative
import com.ad.core.adFetcher.model.Impression
import com.ad.core.adFetcher.model.MediaFile
import com.ad.core.adFetcher.model.Tracking
import com.ad.core.adFetcher.model.Verification
import com.ad.core.cache.AssetQuality
import com.ad.core.companion.CompanionResourceType

internal interface AdInfo : AdData {

    fun getAd(): Ad?

    fun getAdSystem(): String?
    fun getAdTitle(): String?
    fun getNetworkType(): String?


    fun getImpressions(): List<Impression>

    fun getErrorUrls(): List<String>

    fun getTrackingUrls(): List<String>

    fun getTrackingByType(eventType: Tracking.EventType, metricType: Tracking.MetricType): List<Tracking>

    fun getAds(): List<Ad>?

    fun getAdType(): Ad.AdType?

    fun getCreative(): Creative?

    fun getCreativeLinear(): Creative?

    fun getVerifications(): List<Verification>

    fun setPlaybackUrl(playbackUrl: String?)

    fun setAssetQuality(Quality: AssetQuality)

    fun isSkippable(): Boolean

    fun isPodAd(): Boolean

    fun getMediaFile(): MediaFile?

    fun getCompanionVast(): CompanionVast?

    fun getCompanionResourceType(): CompanionResourceType?
}
