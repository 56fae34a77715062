/*
 * Describes an ad as read from a VAST response (its parsed Ad, creatives, companions, tracking and
 * verifications), on top of AdData. Some members have default bodies: no click-through URL, empty
 * click-tracking, error and tracking lists, and a null ad type. Implementers must supply the rest.
 */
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

interface AdInfo : AdData {

    val ad: Ad?

    fun getAdSystem(): String?
    val companionResource: String?
    val clickThroughUrl: String? get() = null


    val impressions: List<Impression>

    val clickTrackingUrls: List<String> get() = emptyList()

    val errors: List<String> get() = emptyList()

    fun getTrackingUrls(): List<String> = emptyList()

    fun getTrackingByType(event: Tracking.EventType, metricType: Tracking.MetricType): List<Tracking>

    val ads: List<Ad>?

    val adType: Ad.AdType? get() = null

    val creative: Creative?

    val verifications: List<Verification>

    fun setPlaybackUrl(htmlData: String)

    var assetQuality: AssetQuality

    /**
     * An ad counts as skippable whenever the inherited skipOffset is non-null, whatever its value.
     */
    fun isSkippable(): Boolean = skipOffset != null

    fun isPodAd(): Boolean

    val mediaFile: MediaFile?

    val companionVast: CompanionVast?

    val companionResourceType: CompanionResourceType?

    val companionCreative: Creative?
}
