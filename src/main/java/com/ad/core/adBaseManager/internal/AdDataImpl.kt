/*
 * Wraps one resolved inline VAST ad together with the wrapper ads that led to it, and exposes them
 * through the AdInfo interface. At construction it picks one playable linear media file and one
 * companion resource. Media selection runs in selectMediaUrl, which gathers playable files and
 * ranks them either by a fixed bitrate band or, for AUTO quality, by the device's current
 * connection type, then records the owning creative in shared private fields. Companion selection
 * runs once in selectCompanion, trying the resource type configured in CompanionManager state
 * before falling back to any usable resource. Most other properties merge inline data first and
 * wrapper data after, in wrapper list order, or read the fields these two selection steps set.
 */
package com.ad.core.adBaseManager.internal

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Patterns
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
import com.ad.core.companion.AdCompanionResourceType
import com.ad.core.companion.CompanionResourceType
import com.ad.core.companion.internal.CompanionManager
import com.ad.core.utils.phone.NetworkType
import com.obleno.obfuscated.ad.AdInfo
import com.obleno.obfuscated.ad.getClickThroughUrl
import com.obleno.obfuscated.ad.getClickTrackingUrls
import com.obleno.obfuscated.ad.parseClockTime
import com.obleno.obfuscated.ad.resolveAdType
import com.obleno.obfuscated.ad.resolvePercentOffset
import com.obleno.obfuscated.utils.PermissionManager

/**
 * Inline data is read from inlineAd.inLine and wrapper data from each wrapper's wrapper section;
 * an Ad lacking that section contributes nothing, since every access is null-safe.
 */
internal class AdDataImpl(
    override var id: String?,
    private val inlineAd: Ad,
    private val wrapperAds: List<Ad>
) : AdInfo {
    /**
     * Bitrate bands and sort orders shared by the three media-file selectors.
     */
    companion object {
        /**
         * A bitrate below the CEL_2_75G bandwidth counts as LOW quality, mediumRange covers from
         * there up to but not including the CEL_3_5G bandwidth, and anything at or above that is
         * HIGH.
         */
        private val lowRange = 0 until NetworkType.CEL_2_75G.bandwidth
        private val mediumRange =
            NetworkType.CEL_2_75G.bandwidth until NetworkType.CEL_3_5G.bandwidth

        // Highest bitrate first, wider file first on equal bitrate
        private val descendingBitrateTieComparator =
            compareByDescending<MediaFile> { it.bitrate ?: 0 }.thenByDescending { it.width ?: 0 }

        // Highest bitrate first
        private val descendingBitrateComparator =
            compareByDescending<MediaFile> { it.bitrate ?: 0 }

        // Highest resolution (smaller side) first
        private val resolutionComparator =
            compareByDescending<MediaFile> { minOf(it.width ?: 0, it.height ?: 0) }
    }

    // VAST framework property
    override val adFormat: AdFormat = AdFormat.NORMAL

    // VAST framework properties
    override var mediaUrlString: String? = null
        private set
    override var duration: Double? = null
        private set
    override var mediaFile: MediaFile? = null
        private set

    /**
     * Recomputed on every read. A clock-style skipoffset is used when parseClockTime yields a
     * value; otherwise the raw string and the selected duration go to resolvePercentOffset. The
     * result therefore depends on which linear creative selectMediaUrl chose, and both inputs are
     * null when none was chosen.
     */
    override val skipOffset: Double?
        get() {
            val linear = creativeLinear?.linear
            val durationValue = duration
            val sec = linear?.skipoffset.parseClockTime()
            return sec ?: resolvePercentOffset(linear?.skipoffset, durationValue)
        }

    /**
     * Width and height come from the selected media file, so both are null when no playable file
     * was selected.
     */
    override val width: Int?
        get() = mediaFile?.width

    override val height: Int?
        get() = mediaFile?.height

    override val adType: Ad.AdType
        get() = resolveAdType(this)

    /**
     * Raw AdParameters text of the selected linear creative; cleared and rewritten by each
     * selection run.
     */
    private var adParametersValue: String? = null

    /**
     * Clears every selection field first so that a rerun after an assetQuality change never keeps
     * values from an earlier pick. It then writes duration, URL, parameters, file, creative and
     * flag together. If the inline ad has no creatives or no playable file, everything stays
     * cleared.
     */
    private fun selectMediaUrl() {
        duration = null
        mediaUrlString = null
        adParametersValue = null
        mediaFile = null
        creativeLinear = null
        mediaSelected = false

        // Only linear creatives that declare a duration contribute files here, so files of
        // creatives without a duration are never candidates for the ranked choice.
        inlineAd.inLine?.creatives?.let { creatives ->
            val allMediaFiles = creatives.mapNotNull { creative ->
                if (creative.linear?.duration != null) {
                    creative.linear?.mediaFiles?.mediaFileList
                } else {
                    null
                }
            }.flatten()

            // Candidates must pass isPlayableUrl, so a file whose URL fails that check is dropped
            // before any ranking.
            val filteredMediaFiles = allMediaFiles.filter {
                isPlayableUrl(it.value)
            }

            if (filteredMediaFiles.isEmpty()) {
                // No playable media file, nothing to select.
                return
            }

            // Select media file by asset quality
            val mediaFileToPlay = when (assetQuality) {
                AssetQuality.AUTO -> {
                    // Filter bitrate/resolution according to the connection type
                    val internetConnectionType = getCurrentConnectionType()
                    println("AdDataImpl::selectMediaFileByInternetConnectionType: internetConnectionType = $internetConnectionType")
                    // AUTO first keeps files whose smaller side is positive and no larger than the
                    // connection's resolution. For example, 1280x720 counts as 720 and passes for
                    // a connection resolution of 720 or more, while a file with a missing
                    // dimension counts as 0 and is excluded. If none pass, all playable files are
                    // ranked by bitrate instead.
                    val filesByResolution = filteredMediaFiles
                        .filter { (it.width ?: 0).coerceAtMost(it.height ?: 0).let { height ->
                            height > 0 && height <= internetConnectionType.resolution}
                        }
                    if (filesByResolution.isNotEmpty()) {
                        selectByResolution(filesByResolution, internetConnectionType)
                    } else {
                        selectByBitrate(filteredMediaFiles, internetConnectionType)
                    }
                }
                else -> selectByAssetQuality(filteredMediaFiles)
            }

            // Find the inline creative that holds the selected media file.
            if (mediaFileToPlay != null) {
                // Maps the chosen file back to the first inline creative, in document order, whose
                // media list holds an equal file, so that duration, parameters and linear tracking
                // all come from that creative.
                for (creative in inlineAd.inLine?.creatives.orEmpty()) {
                    val linear = creative.linear ?: continue
                    val mediaFileList = linear.mediaFiles?.mediaFileList ?: continue
                    val mf = mediaFileList.firstOrNull { it == mediaFileToPlay } ?: continue
                    duration = linear.duration
                    mediaUrlString = mf.value
                    adParametersValue = linear.adParameters?.value
                    mediaFile = mf
                    creativeLinear = creative
                    mediaSelected = true
                    break
                }
            }

            // Reached when the ranked choice matched no creative. It takes the first playable
            // file, in document order, from the first linear creative that has a duration. An
            // exception thrown while checking one URL only skips that file.
            if (!mediaSelected) {
                for (creative in inlineAd.inLine?.creatives.orEmpty()) {
                    val linear = creative.linear ?: continue
                    val mediaFileList = linear.mediaFiles?.mediaFileList ?: continue
                    for (mf in mediaFileList) {
                        try {
                            if (isPlayableUrl(mf.value)) {
                                val linearDuration = linear.duration
                                if (linearDuration != null) {
                                    duration = linearDuration
                                    mediaUrlString = mf.value
                                    adParametersValue = linear.adParameters?.value
                                    mediaFile = mf
                                    creativeLinear = creative
                                    mediaSelected = true
                                    break
                                }
                            }
                        } catch (e: Exception) {
                            // Skip media files whose URL can't be checked
                        }
                    }
                    // The inner break exits only the media-file loop, so this check ends the
                    // creative loop once a file is recorded.
                    if (mediaSelected) break
                }
            }

            println("AdDataImpl::selectMediaUrlByAssetQuality: mediaUrlString = ${mediaUrlString}")
        }
    }

    /**
     * True once a media file and its creative have been recorded; isPodAd returns this flag.
     */
    private var mediaSelected = false

    override val creative: Creative?
        get() = creativeLinear

    /**
     * Inline creative holding the selected media file; creative, adParameters, creativeExtensions
     * and linear tracking all read it.
     */
    private var creativeLinear: Creative? = null

    override fun isPodAd(): Boolean = mediaSelected

    // VAST framework methods
    override val ad: Ad
        get() = inlineAd

    override val ads: List<Ad>
        get() = wrapperAds

    override val adParameters: AdParameters?
        get() = creativeLinear?.linear?.adParameters

    override fun getAdSystem(): String? = adParametersValue

    override val companionResource: String?
        get() = playbackUrl

    /**
     * Copies the selected creative's extensions into a new list, or gives an empty list when
     * nothing was selected.
     */
    override val creativeExtensions: List<CreativeExtension>
        get() = creativeLinear?.creativeExtensions?.toList() ?: emptyList()

    /**
     * Inline extensions come first, then each wrapper's extensions in wrapper order; a fresh
     * read-only copy is built on each read.
     */
    override val extensions: List<VastExtension>
        get() {
            val inlineExtensions = inlineAd.inLine?.extensions
            val wrappersExtensions = wrapperAds
                .mapNotNull { it.wrapper?.extensions }
                .flatten()
            return mutableListOf<VastExtension>().apply {
                inlineExtensions?.let {
                    addAll(inlineExtensions)
                }
                addAll(wrappersExtensions)
            }.toList()
        }

    /**
     * Gathered in a fixed order: inline AdVerifications, then verifications nested in inline
     * extensions, then for each wrapper its own AdVerifications followed by those in its
     * extensions. Wrappers yielding none map to null and are dropped, which leaves the flattened
     * result unchanged.
     */
    override val verifications: List<Verification>
        get() {
            val list = mutableListOf<Verification>()
            inlineAd.inLine?.adVerifications?.let {
                list.addAll(it)
            }
            inlineAd.inLine?.extensions?.forEach { extension ->
                extension.adVerifications?.let {
                    list.addAll(it)
                }
            }
            val wrappersVerifications = wrapperAds.mapNotNull { wrapperAd ->
                val wrapperList = mutableListOf<Verification>()
                wrapperAd.wrapper?.adVerifications?.let {
                    wrapperList.addAll(it)
                }
                wrapperAd.wrapper?.extensions
                    ?.mapNotNull { it.adVerifications }
                    ?.flatten()
                    ?.let {
                        wrapperList.addAll(it)
                    }
                wrapperList.takeIf { it.size != 0 }
            }
            list.addAll(wrappersVerifications.flatten())
            return list
        }

    /**
     * Inline impressions come first, then every wrapper's impressions in wrapper order, collected
     * into a new list on each read.
     */
    override val impressions: List<Impression>
        get() {
            val list = mutableListOf<Impression>()
            inlineAd.inLine?.impressions?.let {
                list.addAll(it)
            }
            list.addAll(wrapperAds.mapNotNull { it.wrapper?.impressions }.flatten())
            return list
        }

    /**
     * Inline error entries come first, then each wrapper's entries in wrapper order, returned as a
     * read-only copy.
     */
    override val errors: List<String>
        get() {
            val list = mutableListOf<String>()
            inlineAd.inLine?.errors?.let {
                list.addAll(it)
            }
            wrapperAds.forEach { wrapperAd ->
                wrapperAd.wrapper?.errors?.let {
                    list.addAll(it)
                }
            }
            return list.toList()
        }

    override val clickTrackingUrls: List<String>
        get() = getClickTrackingUrls()

    /**
     * Matches events by comparing each tracking event string with type.toStringValue(); metric
     * types other than linear and companion always yield an empty list.
     */
    override fun getTrackingByType(
        type: Tracking.EventType,
        metricType: Tracking.MetricType
    ): List<Tracking> {
        return when (metricType) {

            Tracking.MetricType.LINEAR_AD_METRIC -> {
                // Without a selected linear creative there is nothing to match, so the result is
                // empty. Otherwise each wrapper contributes the events of its creative that
                // corresponds to the selected one.
                creativeLinear?.let { creative ->
                    val linearFromWrappers = wrapperAds.mapNotNull {
                        // A sequenced creative is matched by equal sequence number; a wrapper
                        // creative found this way that has no linear section contributes nothing.
                        if (creative.sequence != null) {
                            it.wrapper?.creatives?.find{ linearCreatives ->
                                linearCreatives.sequence == creative.sequence
                            }
                        } else {
                            // An unsequenced creative is matched to the first wrapper creative
                            // that is linear and also unsequenced.
                            it.wrapper?.creatives?.find { linearCreatives ->
                                linearCreatives.linear != null &&
                                        linearCreatives.sequence == null
                            }
                        }
                    }.mapNotNull {
                            it.linear?.trackingEvents?.filter { trackingEvent ->
                                trackingEvent.event == type.toStringValue()
                            }
                        }.flatten()
                    val linearFromInlineAd = (creative.linear?.trackingEvents?.filter { trackingEvent ->
                        trackingEvent.event == type.toStringValue()
                    })
                    // Inline events come before wrapper events. For example, a type with one
                    // inline entry and one entry in each of two wrappers yields three entries, the
                    // inline one first.
                    mutableListOf<Tracking>().apply {
                        linearFromInlineAd?.let {
                            addAll(it)
                        }
                        addAll(linearFromWrappers)
                    }
                } ?: listOf()
            }

            // Only the selected companion is consulted, including one installed by setPlaybackUrl.
            Tracking.MetricType.COMPANION_AD_METRIC -> {
                selectedCompanionVast?.trackingEvents?.filter {
                    it.event == type.toStringValue()
                } ?: listOf()
            }

            else -> listOf()
        }
    }

    // Companion Methods
    override val companionVast: CompanionVast?
        get() = selectedCompanionVast

    /**
     * Collects companions from inline creatives, then from wrapper creatives, into an
     * insertion-ordered set, so a companion equal to one already seen appears once. The selected
     * companion is added last, and it adds an entry only when it is absent from the ad, as with
     * one built by setPlaybackUrl.
     */
    override val allCompanions: List<CompanionVast>
        get() {
            val set = mutableSetOf<CompanionVast>()

            inlineAd.inLine?.creatives?.forEach { creative ->
                creative.companionAds?.companionList?.let {
                    set.addAll(it)
                }
            }

            wrapperAds.forEach { wrapperAd ->
                wrapperAd.wrapper?.creatives?.forEach { creative ->
                    creative.companionAds?.companionList?.let {
                        set.addAll(it)
                    }
                }
            }

            selectedCompanionVast?.let {
                set.add(it)
            }

            return set.toList()
        }


    override val companionResourceType: CompanionResourceType?
        get() = companionResourceTypeValue

    override val companionCreative: Creative?
        get() = companionCreativeValue

    val isCompanionSelected: Boolean
        get() = companionSelected

    override val clickThroughUrl: String?
        get() = getClickThroughUrl()

    /**
     * Replaces any companion chosen by selectCompanion with an HTML companion built from htmlData.
     * That companion is wrapped in a new creative, so companionCreative and companionVast keep
     * referring to the same companion.
     */
    override fun setPlaybackUrl(htmlData: String) {
        playbackUrl = htmlData
        companionResourceTypeValue = CompanionResourceType.HTML
        val vast = CompanionVast(htmlResources = mutableListOf(htmlData))
        selectedCompanionVast = vast
        companionCreativeValue = Creative(
            companionAds = CompanionAds(companionList = mutableListOf(vast))
        )
        companionSelected = true
    }

    /**
     * Companion selection state, written only by selectCompanion and setPlaybackUrl; all five
     * fields change together so the companion getters agree.
     */
    private var selectedCompanionVast: CompanionVast? = null
    private var companionCreativeValue: Creative? = null
    private var companionResourceTypeValue: CompanionResourceType? = null
    private var playbackUrl: String? = null
    private var companionSelected = false

    /**
     * Candidate creatives are ordered inline first and then by wrapper, so an inline companion
     * wins over a wrapper companion of the same type.
     */
    private fun selectCompanion() {
        val creativeList = mutableListOf<Creative>()
        inlineAd.inLine?.creatives?.let {
            creativeList.addAll(it)
        }
        wrapperAds.mapNotNull {
            it.wrapper?.creatives
        }.forEach {
            creativeList.addAll(it)
        }

        // Try to select preferred resource type
        val preferredType = CompanionManager.state.options.preferredResourceType

        // The preferred type is tried across every creative before any other type is considered. A
        // preference outside the three listed types goes straight to the fallback.
        when (preferredType) {
            // Static resources count only when their value passes isPlayableUrl; an exception
            // during that check skips the resource.
            AdCompanionResourceType.STATIC -> {
                for (creative in creativeList) {
                    val companions = creative.companionAds?.companionList ?: continue
                    for (companion in companions) {
                        val staticResources = companion.staticResources ?: continue
                        for (resource in staticResources) {
                            val url = resource.value ?: continue
                            try {
                                if (isPlayableUrl(url)) {
                                    playbackUrl = url
                                    companionResourceTypeValue = CompanionResourceType.STATIC
                                    selectedCompanionVast = companion
                                    companionCreativeValue = creative
                                    companionSelected = true
                                    break
                                }
                            } catch (e: Exception) {
                                // Skip resources whose URL can't be checked
                            }
                        }
                        // These flag checks carry the inner break outward, ending the whole search
                        // at the first match.
                        if (companionSelected) break
                    }
                    if (companionSelected) break
                }
            }
            // HTML and iframe resources count whenever the string is non-empty, with no URL check.
            AdCompanionResourceType.HTML -> {
                for (creative in creativeList) {
                    val companions = creative.companionAds?.companionList ?: continue
                    for (companion in companions) {
                        val htmlResources = companion.htmlResources ?: continue
                        for (html in htmlResources) {
                            if (html.isNotEmpty()) {
                                playbackUrl = html
                                companionResourceTypeValue = CompanionResourceType.HTML
                                selectedCompanionVast = companion
                                companionCreativeValue = creative
                                companionSelected = true
                                break
                            }
                        }
                        if (companionSelected) break
                    }
                    if (companionSelected) break
                }
            }
            AdCompanionResourceType.IFRAME -> {
                for (creative in creativeList) {
                    val companions = creative.companionAds?.companionList ?: continue
                    for (companion in companions) {
                        val iFrameResources = companion.iFrameResources ?: continue
                        for (iframe in iFrameResources) {
                            if (iframe.isNotEmpty()) {
                                playbackUrl = iframe
                                companionResourceTypeValue = CompanionResourceType.IFRAME
                                selectedCompanionVast = companion
                                companionCreativeValue = creative
                                companionSelected = true
                                break
                            }
                        }
                        if (companionSelected) break
                    }
                    if (companionSelected) break
                }
            }
            else -> {
            }
        }

        // Fallback: try any available resource type
        if (!companionSelected) {
            // Runs when the preferred type found nothing. Each companion is tried for HTML, then
            // iframe, then static, before the next companion is tried, so an earlier companion
            // with only a static resource beats a later one with HTML. For example, with IFRAME
            // preferred, companion A holding a playable static URL and companion B holding HTML,
            // neither has an iframe, so A's static resource is picked.
            for (creative in creativeList) {
                val companions = creative.companionAds?.companionList ?: continue
                for (companion in companions) {
                    // Try HTML first
                    companion.htmlResources?.let { htmlResources ->
                        for (html in htmlResources) {
                            if (html.isNotEmpty()) {
                                playbackUrl = html
                                companionResourceTypeValue = CompanionResourceType.HTML
                                selectedCompanionVast = companion
                                companionCreativeValue = creative
                                companionSelected = true
                                break
                            }
                        }
                    }
                    if (companionSelected) break
                    // Try IFRAME
                    companion.iFrameResources?.let { iFrameResources ->
                        for (iframe in iFrameResources) {
                            if (iframe.isNotEmpty()) {
                                playbackUrl = iframe
                                companionResourceTypeValue = CompanionResourceType.IFRAME
                                selectedCompanionVast = companion
                                companionCreativeValue = creative
                                companionSelected = true
                                break
                            }
                        }
                    }
                    if (companionSelected) break
                    // Try STATIC
                    companion.staticResources?.let { staticResources ->
                        for (resource in staticResources) {
                            val url = resource.value ?: continue
                            try {
                                if (isPlayableUrl(url)) {
                                    playbackUrl = url
                                    companionResourceTypeValue = CompanionResourceType.STATIC
                                    selectedCompanionVast = companion
                                    companionCreativeValue = creative
                                    companionSelected = true
                                    break
                                }
                            } catch (e: Exception) {
                                // Skip resources whose URL can't be checked
                            }
                        }
                    }
                    if (companionSelected) break
                }
                if (companionSelected) break
            }
        }
    }

    /**
     * Starts at HIGH. The initializer sets the field without calling the setter, so the first
     * selection comes from init. Each later assignment reruns selectMediaUrl, replacing the
     * selected file, duration and creative.
     */
    override var assetQuality: AssetQuality = AssetQuality.HIGH
        set(value) {
            field = value
            selectMediaUrl()
        }

    // Picks the first file whose bitrate range matches the current asset quality
    private fun selectByAssetQuality(mediaFiles: List<MediaFile>): MediaFile? =
        mediaFiles
            .sortedWith(descendingBitrateTieComparator)
            .find {
                // Files are ranked by descending bitrate, then width, and the first whose bitrate
                // band equals assetQuality wins. For example, with bitrates 800 at width 1280, 800
                // at width 640 and 300, a band containing 800 picks the 1280-wide file. A missing
                // bitrate counts as 0. If no file falls in the band, the first file of the
                // unsorted list is returned, which is null only for an empty list.
                val bitrate = it.bitrate ?: 0
                val quality = when (bitrate) {
                    in lowRange -> AssetQuality.LOW
                    in mediumRange -> AssetQuality.MEDIUM
                    else -> AssetQuality.HIGH
                }
                quality == assetQuality
            }
            ?: mediaFiles.firstOrNull()

    // Picks the first file whose bitrate fits the connection bandwidth, else the last sorted one
    private fun selectByBitrate(
        list: List<MediaFile>,
        internetConnectionType: NetworkType
    ): MediaFile? {
        // Example: for bitrates 2000, 1000 and 500 and a bandwidth of 1200, the first fitting file
        // is the 1000 one. With a bandwidth of 300 none fits, and the last, lowest-bitrate file,
        // 500, is returned. A missing bitrate counts as 0 and so fits any non-negative bandwidth.
        val sorted = list.sortedWith(descendingBitrateComparator)
        return sorted.find { (it.bitrate ?: 0) <= internetConnectionType.bandwidth }
            ?: sorted.lastOrNull()
    }

    // Same as selectByBitrate, for files already matching the connection resolution
    private fun selectByResolution(
        list: List<MediaFile>,
        internetConnectionType: NetworkType
    ): MediaFile? {
        // Files are ranked by smaller side, largest first, and the first whose bitrate fits the
        // bandwidth wins. For example, 1080 at 3000, 720 at 1500 and 480 at 800 with a bandwidth
        // of 2000 picks the 720 file. If none fits, the smallest-resolution file is returned.
        val sorted = list.sortedWith(resolutionComparator)
        return sorted.find { (it.bitrate ?: 0) <= internetConnectionType.bandwidth }
            ?: sorted.lastOrNull()
    }

    private fun getCurrentConnectionType(): NetworkType {
        // Returns UNKNOWN when there is no app context, no connectivity service, or no
        // capabilities for the active network.
        val context = AdRuntime.instance.appContext ?: return NetworkType.UNKNOWN
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return NetworkType.UNKNOWN
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
            ?: return NetworkType.UNKNOWN
        return when {
            // Wi-Fi is checked before cellular, so a network reporting both transports counts as
            // WIFI.
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkType.WIFI
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                // Cellular generations are read only on API level 24 or later, where
                // dataNetworkType exists, and only when READ_PHONE_STATE is granted, 0 being
                // PackageManager's granted value. Otherwise the connection is reported as generic
                // CELLULAR.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                    PermissionManager.checkCompatPermission(context, "android.permission.READ_PHONE_STATE") == 0
                ) {
                    val telephonyManager =
                        context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                    // Maps radio technologies to generations. Unlisted types, and a missing
                    // TelephonyManager, whose null result reaches the else branch, give CELLULAR.
                    when (telephonyManager?.dataNetworkType) {
                        TelephonyManager.NETWORK_TYPE_GSM,
                        TelephonyManager.NETWORK_TYPE_CDMA -> NetworkType.CEL_2G
                        TelephonyManager.NETWORK_TYPE_GPRS,
                        TelephonyManager.NETWORK_TYPE_1xRTT,
                        TelephonyManager.NETWORK_TYPE_IDEN -> NetworkType.CEL_2_5G
                        TelephonyManager.NETWORK_TYPE_EDGE -> NetworkType.CEL_2_75G
                        TelephonyManager.NETWORK_TYPE_UMTS,
                        TelephonyManager.NETWORK_TYPE_TD_SCDMA -> NetworkType.CEL_3G
                        TelephonyManager.NETWORK_TYPE_EVDO_0,
                        TelephonyManager.NETWORK_TYPE_HSDPA,
                        TelephonyManager.NETWORK_TYPE_HSPA -> NetworkType.CEL_3_5G
                        TelephonyManager.NETWORK_TYPE_EVDO_A -> NetworkType.CEL_3_55G
                        TelephonyManager.NETWORK_TYPE_EVDO_B -> NetworkType.CEL_3_6G
                        TelephonyManager.NETWORK_TYPE_HSPAP -> NetworkType.CEL_3_75G
                        TelephonyManager.NETWORK_TYPE_LTE -> NetworkType.CEL_4G
                        TelephonyManager.NETWORK_TYPE_NR -> NetworkType.CEL_5G
                        TelephonyManager.NETWORK_TYPE_EHRPD -> NetworkType.CELLULAR
                        else -> NetworkType.CELLULAR
                    }
                } else {
                    NetworkType.CELLULAR
                }
            }
            else -> NetworkType.UNKNOWN
        }
    }

    private fun isPlayableUrl(uriString: String): Boolean {
        return (Patterns.WEB_URL.matcher(uriString).matches()
                || uriString.startsWith("assets://")
                || uriString.startsWith("file://")
                || isLocalFile(uriString)
                )
    }

    /**
     * Performs a plain prefix check against filesDir's path and reports false when there is no app
     * context.
     */
    private fun isLocalFile(uriPath: String): Boolean {
        val ad = AdRuntime.instance
        ad.appContext?.let { context ->
            if (uriPath.startsWith(context.filesDir.path)) {
                return true
            }
        }
        return false
    }

    // Runs after all properties above are initialized
    init {
        // Placed after every property initializer because Kotlin runs initializers and init blocks
        // in source order. Moved above them, the later initializers of mediaSelected,
        // creativeLinear and the companion fields would reset what the selections wrote. Media is
        // selected before the companion, using the initial HIGH quality.
        selectMediaUrl()
        selectCompanion()
    }
}
