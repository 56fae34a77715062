/*
 * Supplies a 30-second AdInfo of the SILENCE_EXTENSION_FOR_VOICE_AD format whose media is a silent
 * raw resource bundled with the app. Companion data arrives through the constructor and can later
 * be replaced by setPlaybackUrl. That method wraps the given HTML in a new companion and creative
 * and turns on hasHtml. Because isSkippable follows hasHtml and companionResource returns the
 * current HTML, both change once setPlaybackUrl runs. The tracking, verification, impression and
 * size members are empty or null.
 */
package com.obleno.interactivead.internal.model

import com.ad.core.AdRuntime
import com.ad.core.adBaseManager.AdFormat
import com.ad.core.adFetcher.model.Ad
import com.ad.core.adFetcher.model.AdParameters
import com.ad.core.adFetcher.model.CompanionAds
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
import com.google.android.exoplayer2.upstream.RawResourceDataSource

class SilenceForVoiceAd(
    private val interactiveInfo: String?,
    private var htmlData: String?,
    override var companionResourceType: CompanionResourceType?,
    override var companionVast: CompanionVast?,
    override var companionCreative: Creative?,
    private var hasHtml: Boolean,
    allCompanionsList: List<CompanionVast>
) : AdInfo {
    /**
     * Fixed at construction; setPlaybackUrl does not add its new companion to this list.
     */
    override val allCompanions: List<CompanionVast> = allCompanionsList

    private val skippable: Boolean = true

    // Bundled silent track played while the voice ad waits for a response
    private val mediaUrl: String? = run {
        // With no app context, the resources, the id and therefore the URL are all null.
        val resources = AdRuntime.instance.appContext?.resources
        val id = resources?.getIdentifier(
            "silence_for_30_seconds",
            "raw",
            AdRuntime.instance.appContext?.packageName
        )
        // The URI is one that ExoPlayer's RawResourceDataSource can open.
        val silenceUri = id?.let { RawResourceDataSource.buildRawResourceUri(it) }
        silenceUri?.toString()
    }

    override val adFormat: AdFormat = AdFormat.SILENCE_EXTENSION_FOR_VOICE_AD
    override val extensions: List<VastExtension> = emptyList()
    override val creativeExtensions: List<CreativeExtension> = emptyList()
    override val duration: Double? = 30.0

    override val adParameters: AdParameters?
        get() = null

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

    override fun getAdSystem(): String? {
        return interactiveInfo
    }

    override fun isPodAd(): Boolean {
        return skippable
    }

    override fun getTrackingUrls(): List<String> = emptyList()

    override fun getTrackingByType(event: Tracking.EventType, metricType: Tracking.MetricType): List<Tracking> =
        emptyList()

    override var assetQuality: AssetQuality = AssetQuality.HIGH

    override val skipOffset: Double? = null

    /**
     * Copied once at construction, so it keeps whatever resource lookup gave then.
     */
    override val mediaUrlString: String? = mediaUrl

    /**
     * False until setPlaybackUrl runs, unless the ad was built with hasHtml already true.
     */
    override fun isSkippable(): Boolean {
        return hasHtml
    }

    override fun setPlaybackUrl(htmlData: String) {
        // companionVast must be assigned before companionCreative, because the creative wraps
        // this.companionVast and the non-null assertion would throw otherwise.
        this.htmlData = htmlData
        this.companionResourceType = CompanionResourceType.HTML
        // The HTML becomes the only entry of the companion's resource list.
        this.companionVast = CompanionVast(null, null, mutableListOf(htmlData))
        this.companionCreative = Creative(
            null, null, null, null,
            null, null, null, null,
            CompanionAds(null, mutableListOf(this.companionVast!!))
        )
        this.hasHtml = true
    }

    /**
     * Null until HTML is supplied, either through the constructor or through setPlaybackUrl.
     */
    override val companionResource: String?
        get() = htmlData
}
