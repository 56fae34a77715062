/*
 * Presents PlayMediaFileParams as an AdInfo of the EXTENSION format. Only the media URL, a
 * duration in seconds and the interactive info (reported as the ad system) carry data. The
 * companion, tracking, verification, impression, creative and size members are all empty or null,
 * so callers get nothing beyond the media to track or show. Values are read from the params once,
 * at construction.
 */
package com.obleno.interactivead.internal.model

import com.ad.core.adBaseManager.AdFormat
import com.ad.core.adFetcher.model.Ad
import com.ad.core.adFetcher.model.AdParameters
import com.ad.core.adFetcher.model.CompanionVast
import com.ad.core.adFetcher.model.Creative
import com.ad.core.adFetcher.model.CreativeExtension
import com.ad.core.adFetcher.model.Impression
import com.ad.core.adFetcher.model.MediaFile
import com.ad.core.adFetcher.model.Tracking
import com.ad.core.adFetcher.model.VastExtension
import com.ad.core.adFetcher.model.Verification
import com.ad.core.cache.AssetQuality
import com.ad.core.companion.CompanionResourceType
import com.obleno.obfuscated.ad.AdInfo

class PlayMediaFileAd(
    private val playMediaFileParams: PlayMediaFileParams
) : AdInfo {

    override val adFormat: AdFormat = AdFormat.EXTENSION
    override val extensions: List<VastExtension> = emptyList()
    override val creativeExtensions: List<CreativeExtension> = emptyList()
    // Media file duration is given in milliseconds
    override val duration: Double? = playMediaFileParams.mediaFileDuration.toDouble() / 1000
    /**
     * Null when the params carry no media file; passed through unchanged by mediaUrlString.
     */
    private val mediaUrl: String? = playMediaFileParams.mediaFile
    private val interactiveInfo: String? = playMediaFileParams.interactiveInfo
    /**
     * Constant true, read only by isPodAd; isSkippable does not use it.
     */
    private val skippable: Boolean = true

    override val mediaUrlString: String?
        get() = mediaUrl

    override val adParameters: AdParameters?
        get() = null

    override val allCompanions: List<CompanionVast>
        get() = emptyList()

    override val height: Int?
        get() = null

    override val width: Int?
        get() = null

    override val id: String?
        get() = null

    override val verifications: List<Verification>
        get() = emptyList()

    override val impressions: List<Impression>
        get() = emptyList()

    override val mediaFile: MediaFile?
        get() = null

    override val ad: Ad?
        get() = null

    override val creative: Creative?
        get() = null

    override val ads: List<Ad>?
        get() = null

    override val companionResource: String?
        get() = null

    override val companionCreative: Creative?
        get() = null

    override val companionVast: CompanionVast?
        get() = null

    override val companionResourceType: CompanionResourceType?
        get() = null

    override fun getAdSystem(): String? {
        return interactiveInfo
    }

    /**
     * Always false, regardless of the skippable field.
     */
    override fun isSkippable(): Boolean {
        return false
    }

    override fun isPodAd(): Boolean {
        return skippable
    }

    override fun getTrackingUrls(): List<String> = emptyList()

    override fun getTrackingByType(event: Tracking.EventType, metricType: Tracking.MetricType): List<Tracking> =
        emptyList()

    /**
     * Starts at HIGH and stays mutable, so callers can lower the asset quality after construction.
     */
    override var assetQuality: AssetQuality = AssetQuality.HIGH

    override val skipOffset: Double? = null

    override fun setPlaybackUrl(htmlData: String) {

    }

}
