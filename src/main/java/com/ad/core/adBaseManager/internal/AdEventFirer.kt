/*
 * Fires an ad's tracking, error, impression and click URLs through UrlRetryManager and logs a
 * matching analytics event for each step. Each public method follows the same path. When `enabled`
 * is true, it fires the ad's own URLs and logs one event per URL. Most methods then log one
 * summary "trigger" event whether or not anything fired, and then fire any extra URLs the adapter
 * behind `adapterRef` returns, also regardless of `enabled`. The only shared state is
 * `trackedAds`, which keeps impressions to one firing per ad until `clear()` is called.
 */
package com.ad.core.adBaseManager.internal

import com.ad.core.AdRuntime
import com.ad.core.adBaseManager.AdEvent
import com.ad.core.adFetcher.model.Tracking
import com.ad.core.analytics.AnalyticsCollector
import com.ad.core.analytics.AnalyticsEvent
import com.ad.core.macro.MacroContext
import com.ad.core.macro.UrlRetryManager
import com.ad.core.macro.VASTErrorCode
import com.obleno.obfuscated.ad.AdBaseManagerForModules
import com.obleno.obfuscated.ad.AdInfo
import com.obleno.obfuscated.macro.MacroUrlBuilder

/**
 * Fires tracking URLs and emits the matching analytics events.
 */
class AdEventFirer {
    // Ads whose impressions have already been handled
    private val trackedAds = mutableListOf<AdInfo>()

    /**
     * Tracking, impression and click URLs go out through requestWithManager exactly as given, with
     * no MacroUrlBuilder expansion, unlike the error and no-ad URLs.
     */
    private fun fireUrl(urlString: String, manager: AdBaseManagerForModules) {
        UrlRetryManager.instance.requestWithManager(urlString, manager, null, null)
    }

    /**
     * Fires the ad's error URLs and the adapter-provided error URLs for a given error code.
     */
    fun fireErrorUrls(
        adBaseManagerForModules: AdBaseManagerForModules,
        ad: AdInfo,
        error: VASTErrorCode?,
        enabled: Boolean
    ) {
        // A null code falls back to GENERAL_LINEAR_ERROR, and that same resolved code feeds both
        // the macro context and the adapter lookup below.
        val resolvedError = error ?: VASTErrorCode.GENERAL_LINEAR_ERROR
        val context = MacroContext(errorCode = resolvedError)

        // `enabled` gates only the ad's own error URLs; the adapter-provided URLs further down are
        // fired either way.
        if (enabled) {
            ad.errors.forEach { urlString ->
                UrlRetryManager.instance.requestUrl(
                    MacroUrlBuilder.build(urlString, context),
                    null
                )
                // The fire-error event is logged inside the loop, so an ad with three error URLs
                // logs three events and an ad with none logs nothing.
                sendErrorAnalytics(adBaseManagerForModules, ad)
            }
        }

        // Adapter-provided error URLs
        adBaseManagerForModules.adapterRef?.get()?.urlsForError(resolvedError, adBaseManagerForModules, ad)
            ?.forEach { urlString ->
                UrlRetryManager.instance.requestUrl(
                    MacroUrlBuilder.build(urlString, context),
                    null
                )
            }
    }

    /**
     * Fires "no ad" URLs when VAST loading fails.
     */
    fun fireNoAdUrls(
        adBaseManagerForModules: AdBaseManagerForModules,
        urlString: String,
        enabled: Boolean
    ) {
        // The no-ad URL itself is requested as passed in, without macro expansion.
        if (enabled) {
            UrlRetryManager.instance.requestUrl(
                urlString,
                null
            )
            sendNoAdAnalytics(adBaseManagerForModules, urlString)
        }
        // Adapter-provided no-ad URLs
        adBaseManagerForModules.adapterRef?.get()?.urlsForNoAd(adBaseManagerForModules, urlString)
            ?.forEach { noAdUrl ->
                val context = MacroContext(errorCode = VASTErrorCode.NO_VAST_RESPONSE_AFTER_WRAPPER)
                // Each adapter no-ad URL is expanded with the fixed NO_VAST_RESPONSE_AFTER_WRAPPER
                // code, whatever caused the failure.
                UrlRetryManager.instance.requestUrl(
                    MacroUrlBuilder.build(noAdUrl, context),
                    null
                )
            }
    }

    /**
     * Fires the tracking URLs for a reached position.
     */
    fun fireProgressEvents(
        adBaseManagerForModules: AdBaseManagerForModules,
        ad: AdInfo,
        duration: Double,
        position: AdEvent.Type.Position,
        enabled: Boolean
    ) {
        // The position is mapped to a tracking event type first, so the adapter lookup and the
        // trigger event below use the same type as the ad's own trackings.
        val trackingEvent = position.toTrackingEvent()
        if (enabled) {
            val trackings = ad.getTrackingByType(trackingEvent, Tracking.MetricType.LINEAR_AD_METRIC)
            // A Progress position fires only trackings whose offset converts to exactly its value.
            // For example, a time offset of 15 with duration 30 gives 15 / 30 = 0.5, and a percent
            // offset of 50 gives 50 / 100.0 = 0.5; both match Progress(0.5). Time offsets never
            // match when duration is 0 or less, and other offset kinds never match.
            val matching = if (position is AdEvent.Type.Position.Progress) {
                trackings.filter { tracking ->
                    when (val offset = tracking.offsetType()) {
                        is Tracking.OffsetType.Time -> duration > 0 && offset.value / duration == position.position
                        is Tracking.OffsetType.Percent -> offset.value / 100.0 == position.position
                        else -> false
                    }
                }
            } else {
                // Positions that are not Progress fire every tracking of the mapped event type,
                // with no offset check.
                trackings
            }
            matching.forEach { tracking ->
                fireUrl(tracking.value, adBaseManagerForModules)
                sendFireTrackingAnalytics(adBaseManagerForModules, ad, tracking.event)
            }
        }
        // The trigger-vast-event record is logged once per call, even when disabled or when no
        // tracking matched.
        sendTrackingAnalytics(adBaseManagerForModules, ad, trackingEvent, Tracking.MetricType.LINEAR_AD_METRIC)
        // Adapter URLs are looked up by event type only, so they are not filtered by the progress
        // offset the way the ad's own trackings are.
        adBaseManagerForModules.adapterRef?.get()?.urlsForTracking(trackingEvent, adBaseManagerForModules, ad)?.forEach { urlString ->
            fireUrl(urlString, adBaseManagerForModules)
        }
    }

    /**
     * Fires mapped state tracking URLs for a given state transition.
     */
    fun fireStateEvents(
        adBaseManagerForModules: AdBaseManagerForModules,
        ad: AdInfo,
        state: AdEvent.Type.State,
        enabled: Boolean
    ) {
        // States with no tracking-event mapping end the call here, so nothing is fired or logged
        // for them.
        val trackingEvent = state.toTrackingEvent() ?: return

        if (enabled) {
            val trackings = ad.getTrackingByType(trackingEvent, Tracking.MetricType.LINEAR_AD_METRIC)
            trackings.forEach { tracking ->
                fireUrl(tracking.value, adBaseManagerForModules)
                sendFireTrackingAnalytics(adBaseManagerForModules, ad, tracking.event)
            }
        }
        sendTrackingAnalytics(adBaseManagerForModules, ad, trackingEvent, Tracking.MetricType.LINEAR_AD_METRIC)
        adBaseManagerForModules.adapterRef?.get()?.urlsForTracking(trackingEvent, adBaseManagerForModules, ad)?.forEach { urlString ->
            fireUrl(urlString, adBaseManagerForModules)
        }
    }

    /**
     * This is a general form with a caller-chosen metric type. That metric type filters only the
     * ad's own trackings and goes into the trigger event; the adapter lookup uses the event type
     * alone.
     */
    fun fireTrackingEvents(
        adBaseManagerForModules: AdBaseManagerForModules,
        ad: AdInfo,
        eventType: Tracking.EventType,
        metricType: Tracking.MetricType,
        enabled: Boolean
    ) {
        if (enabled) {
            val trackings = ad.getTrackingByType(eventType, metricType)
            trackings.forEach { tracking ->
                fireUrl(tracking.value, adBaseManagerForModules)
                sendFireTrackingAnalytics(adBaseManagerForModules, ad, tracking.event)
            }
        }
        sendTrackingAnalytics(adBaseManagerForModules, ad, eventType, metricType)
        adBaseManagerForModules.adapterRef?.get()?.urlsForTracking(eventType, adBaseManagerForModules, ad)?.forEach { urlString ->
            fireUrl(urlString, adBaseManagerForModules)
        }
    }

    /**
     * Fires impression URLs once per ad (guarded by tracked set).
     */
    fun fireImpressions(
        adBaseManagerForModules: AdBaseManagerForModules,
        ad: AdInfo,
        enabled: Boolean
    ) {
        // The guard and the add run before the `enabled` check. A call made while disabled
        // therefore still marks the ad as tracked, and a later enabled call for the same ad fires
        // nothing. Membership uses AdInfo equality, and the list only shrinks through clear().
        if (trackedAds.contains(ad)) return
        trackedAds.add(ad)

        if (enabled) {
            ad.impressions.forEach { impression ->
                fireUrl(impression.value, adBaseManagerForModules)
                sendImpressionAnalytics(adBaseManagerForModules, ad)
            }
        }
        // trigger-impression is logged once per ad, on its first call, however many impression
        // URLs it has.
        sendTriggerImpressionAnalytics(adBaseManagerForModules, ad)

        adBaseManagerForModules.adapterRef?.get()?.urlsForImpression(adBaseManagerForModules, ad)?.forEach { urlString ->
            fireUrl(urlString, adBaseManagerForModules)
        }
    }

    /**
     * Fires companion click tracking URLs (from adapter only).
     */
    fun fireCompanionClickUrls(adBaseManagerForModules: AdBaseManagerForModules, ad: AdInfo) {
        // Companion click tracking comes only from the adapter, and there is no `enabled` gate;
        // when the adapter is gone, nothing fires.
        adBaseManagerForModules.adapterRef?.get()?.urlsForCompanionClickTracking(adBaseManagerForModules, ad)?.forEach { urlString ->
            fireUrl(urlString, adBaseManagerForModules)
        }
    }

    /**
     * Fires video click tracking URLs (from adapter only).
     */
    fun fireVideoClickUrls(adBaseManagerForModules: AdBaseManagerForModules, ad: AdInfo) {
        adBaseManagerForModules.adapterRef?.get()?.urlsForVideoClickTracking(adBaseManagerForModules, ad)?.forEach { urlString ->
            fireUrl(urlString, adBaseManagerForModules)
        }
    }

    /**
     * Emptying the guard list lets impressions fire again for ads already seen.
     */
    fun clear() {
        trackedAds.clear()
    }

    // MARK: - Analytics

    private fun sendErrorAnalytics(manager: AdBaseManagerForModules, ad: AdInfo) {
        // Parameters start from AnalyticsEvent.buildParams with the manager and the ad; the
        // adapter's custom data is passed separately as the event's last argument.
        val parameters = mutableMapOf<String, Any>()
        parameters.putAll(
            AnalyticsEvent.buildParams(manager, ad, null)
        )
        val event = AnalyticsEvent(
            "fire-error",
            "ADREP",
            AnalyticsCollector.Level.INFO,
            parameters,
            manager.analyticsLifecycle?.customData?.params?.toMap()
        )
        // When AdRuntime has no analytics instance, the event is built but never logged.
        AdRuntime.instance.analytics?.log(event)
    }

    private fun sendTrackingAnalytics(
        manager: AdBaseManagerForModules,
        ad: AdInfo,
        trackingEvent: Tracking.EventType,
        metricType: Tracking.MetricType
    ) {
        val parameters = mutableMapOf<String, Any>()
        parameters.putAll(AnalyticsEvent.buildParams(manager, ad, null))
        // The event's string value and the metric type's raw value are added over the base
        // parameters, replacing any same-named keys.
        parameters["event"] = trackingEvent.toStringValue()
        parameters["metricType"] = metricType.rawValue
        val event = AnalyticsEvent(
            "trigger-vast-event",
            "ADREP",
            AnalyticsCollector.Level.INFO,
            parameters,
            manager.analyticsLifecycle?.customData?.params?.toMap()
        )
        AdRuntime.instance.analytics?.log(event)
    }

    private fun sendFireTrackingAnalytics(
        manager: AdBaseManagerForModules,
        ad: AdInfo,
        event: String?
    ) {
        val parameters = mutableMapOf<String, Any>()
        parameters.putAll(AnalyticsEvent.buildParams(manager, ad, null))
        // A null event name leaves the "event" key out, because the map holds only non-null
        // values.
        event?.let { parameters["event"] = it }
        val analyticsEvent = AnalyticsEvent(
            "fire-tracking",
            "ADREP",
            AnalyticsCollector.Level.INFO,
            parameters,
            manager.analyticsLifecycle?.customData?.params?.toMap()
        )
        AdRuntime.instance.analytics?.log(analyticsEvent)
    }

    /**
     * No ad is available on a no-ad failure, so buildParams gets null for it; this is the only
     * event here logged at ERROR level.
     */
    private fun sendNoAdAnalytics(manager: AdBaseManagerForModules, adTagUrl: String) {
        val parameters = mutableMapOf<String, Any>()
        parameters.putAll(AnalyticsEvent.buildParams(manager, null, null))
        // The noAdUrl parameter records the URL exactly as passed in, unexpanded.
        parameters["noAdUrl"] = adTagUrl
        val event = AnalyticsEvent(
            "fire-no-ad",
            "ADREP",
            AnalyticsCollector.Level.ERROR,
            parameters,
            manager.analyticsLifecycle?.customData?.params?.toMap()
        )
        AdRuntime.instance.analytics?.log(event)
    }

    /**
     * Called once per impression URL while enabled, so an ad with two impression URLs logs two
     * fire-impression events.
     */
    private fun sendImpressionAnalytics(manager: AdBaseManagerForModules, ad: AdInfo) {
        val parameters = mutableMapOf<String, Any>()
        parameters.putAll(AnalyticsEvent.buildParams(manager, ad, null))
        val event = AnalyticsEvent(
            "fire-impression",
            "ADREP",
            AnalyticsCollector.Level.INFO,
            parameters,
            manager.analyticsLifecycle?.customData?.params?.toMap()
        )
        AdRuntime.instance.analytics?.log(event)
    }

    /**
     * Logged even when disabled, since it marks that the impression was triggered rather than that
     * a URL went out.
     */
    private fun sendTriggerImpressionAnalytics(manager: AdBaseManagerForModules, ad: AdInfo) {
        val parameters = mutableMapOf<String, Any>()
        parameters.putAll(AnalyticsEvent.buildParams(manager, ad, null))
        val event = AnalyticsEvent(
            "trigger-impression",
            "ADREP",
            AnalyticsCollector.Level.INFO,
            parameters,
            manager.analyticsLifecycle?.customData?.params?.toMap()
        )
        AdRuntime.instance.analytics?.log(event)
    }
}
