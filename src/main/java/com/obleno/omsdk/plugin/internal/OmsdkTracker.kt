package com.obleno.omsdk.plugin.internal

import android.content.Context
import com.ad.core.adFetcher.model.Ad
import com.ad.core.adFetcher.model.Verification
import com.obleno.obfuscated.adsession.CreativeType
import com.obleno.obfuscated.adsession.Partner
import com.obleno.obfuscated.omid.Omid
import com.obleno.obfuscated.omsdk.factory.OmsdkAdEventsFactory
import com.obleno.obfuscated.omsdk.factory.OmsdkAdSessionFactory
import com.obleno.obfuscated.omsdk.factory.OmsdkMediaEventsFactory
import com.obleno.obfuscated.omsdk.factory.OmsdkScriptLoader
import com.obleno.obfuscated.omsdk.factory.OmsdkSessionCreator
import com.obleno.obfuscated.omsdk.factory.OmsdkTestParams
import com.obleno.obfuscated.omsdk.factory.OmsdkTrackerData
import com.obleno.obfuscated.omsdk.factory.OmsdkVerificationMapper
import java.util.concurrent.CopyOnWriteArrayList
import com.obleno.obfuscated.omsdk.factory.OmsdkTracker as AdTracker

/**
 * The OM SDK plugin's tracking: activates OMID, and opens one measurement session per ad that it forwards the
 * ad's events to.
 */
class OmsdkTracker(context: Context?) {
    private val context: Context? = context?.applicationContext
    private val listeners = CopyOnWriteArrayList<OmsdkModelInterface.Listener>()
    private var factory: OmsdkAdSessionFactory? = null
    private var current: AdTracker? = null
    private var started = false

    fun initialize() {
        val context = context ?: return
        if (!Omid.isActive()) Omid.activate(context)
    }

    fun start() {
        started = context != null
    }

    fun cleanup() {
        finishOmsdkTracking()
        factory = null
        listeners.clear()
        started = false
    }

    fun addListener(listener: OmsdkModelInterface.Listener) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: OmsdkModelInterface.Listener) {
        listeners.remove(listener)
    }

    fun setupOmsdkFactories() {
        val context = context ?: return
        factory = OmsdkAdSessionFactory(Partner.createPartner(PARTNER_NAME, PARTNER_VERSION), OmsdkScriptLoader(context), context)
    }

    fun setupAndStartOmsdkTracking(
        verifications: List<Verification>,
        adType: Ad.AdType?,
        adId: String?,
        adSkipOffset: Double?,
        adDuration: Double,
        deviceVolume: Float,
        testingParams: OmsdkTestParams,
        videoViewId: Int?
    ) {
        finishOmsdkTracking()
        val factory = factory ?: return
        if (!started) return
        val resources = OmsdkVerificationMapper.toVerificationScriptResources(verifications).toMutableList()
        // an ad without verification scripts has nothing to measure
        if (resources.isEmpty()) return
        val type = if (adType == Ad.AdType.VIDEO) CreativeType.VIDEO else CreativeType.AUDIO
        val tracker = OmsdkSessionCreator(factory, OmsdkAdEventsFactory, OmsdkMediaEventsFactory, type)
            .createSessionHandler(resources, OmsdkTrackerData(adId, (adSkipOffset ?: adDuration).toFloat(), videoViewId), testingParams)
        current = tracker
        tracker.isVideoAd()
        tracker.onLoaded(adDuration, true)
        tracker.onImpression()
        tracker.onStart(adDuration, deviceVolume)
    }

    fun onError(msg: String) {
        current?.onError(msg)
    }

    fun finishOmsdkTracking() {
        current?.shutdown()
        current = null
    }

    fun onResume() {
        current?.onResume()
    }

    fun onPause() {
        current?.onPause()
    }

    fun onSkip() {
        current?.onSkip()
    }

    fun onFirstQuartile() {
        current?.onFirstQuartile()
    }

    fun onMidpoint() {
        current?.onMidpoint()
    }

    fun onThirdQuartile() {
        current?.onThirdQuartile()
    }

    fun onComplete() {
        current?.onComplete()
    }

    fun onPlayerVolumeChange(volume: Float) {
        current?.onVolumeChange(volume)
    }

    private companion object {
        const val PARTNER_NAME = "Obleno"
        const val PARTNER_VERSION = "1.0"
    }
}
