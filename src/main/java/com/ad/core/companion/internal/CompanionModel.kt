/*
 * Holds the ad data one companion view shows, keeps it in step with CompanionManager's shared
 * state, and turns view actions into tracking and analytics. A model joins the state through
 * register and leaves through unregister or cleanup; while registered, the state pushes each ad
 * change to it via bindAd, and the view can also pull the latest ad through initialize or
 * checkForNewData. Each of these three paths ends in onUpdate on a weakly held listener, whose
 * boolean tells the view whether to reload its content. Click, creative-view, touch and
 * load-failure calls act on the last ad and base manager taken in.
 */
package com.ad.core.companion.internal

import android.view.MotionEvent
import com.ad.core.AdRuntime
import com.ad.core.adFetcher.model.Tracking
import com.ad.core.analytics.AnalyticsCollector
import com.ad.core.analytics.AnalyticsEvent
import com.ad.core.companion.CompanionResourceType
import com.ad.core.macro.UrlRetryManager
import com.ad.core.utils.phone.SDKError
import com.obleno.obfuscated.ad.AdBaseManagerForModules
import com.obleno.obfuscated.ad.AdInfo
import java.lang.ref.WeakReference

internal class CompanionModel(
    private val companionId: Int,
) : AdCompanionModelInterface {

    private var companionResource: String? = null

    private var resourceType: CompanionResourceType? = null

    private var adData: AdInfo? = null

    private var adBaseManager: AdBaseManagerForModules? = null

    /**
     * Held weakly so the model does not keep the view listener alive; once it is collected,
     * updates are silently dropped.
     */
    private var listener: WeakReference<AdCompanionModelInterface.Listener>? = null

    /**
     * Called once for each non-empty click tracking URL, so an ad with three such URLs logs three
     * of these events.
     */
    private fun sendClickTrackingEvent(adBaseManager: AdBaseManagerForModules?, ad: AdInfo?) {
        val params = mutableMapOf<String, Any>().apply {
            putAll(AnalyticsEvent.buildParams(adBaseManager, ad, null))
        }
        val event = AnalyticsEvent(
            "fire-click-tracking",
            "ADREP",
            AnalyticsCollector.Level.INFO,
            params,
            adBaseManager?.analyticsLifecycle?.customData?.params?.toMap()
        )
        AdRuntime.instance.analytics?.log(event)
    }

    private fun sendLoadErrorEvent(
        adBaseManager: AdBaseManagerForModules?,
        ad: AdInfo?,
        errorCode: Int?,
        errorMessage: String?
    ) {
        val params = mutableMapOf<String, Any>().apply {
            putAll(AnalyticsEvent.buildParams(adBaseManager, ad, null))
            put("error", SDKError.SDKErrorCode.COMPANION_VIEW_FAILED_TO_LOAD_CONTENT.rawValue.toString())
            errorCode?.let { put("errorCode", it) }
            // errorCode and errorMessage are only added when non-null, and a 500-character message
            // is cut to its first 200 characters.
            errorMessage?.let { put("errorMessage", it.take(200)) }
        }
        val event = AnalyticsEvent(
            "ad-companion-view-load-ad-error",
            "ADREN",
            AnalyticsCollector.Level.ERROR,
            params,
            adBaseManager?.analyticsLifecycle?.customData?.params?.toMap()
        )
        AdRuntime.instance.analytics?.log(event)
    }

    private fun sendViewClickEvent(adBaseManager: AdBaseManagerForModules?, ad: AdInfo?) {
        val params = mutableMapOf<String, Any>().apply {
            putAll(AnalyticsEvent.buildParams(adBaseManager, ad, null))
        }
        val event = AnalyticsEvent(
            "ad-companion-view-click",
            "ADREP",
            AnalyticsCollector.Level.INFO,
            params,
            adBaseManager?.analyticsLifecycle?.customData?.params?.toMap()
        )
        AdRuntime.instance.analytics?.log(event)
    }

    /**
     * Invoked from CompanionState.dispatchAd; it always reports a reload as needed, even when the
     * same ad arrives again, and a null ad clears every field.
     */
    fun bindAd(ad: AdInfo?, adBaseManager: AdBaseManagerForModules?) {
        this.adData = ad
        this.companionResource = ad?.companionResource
        this.resourceType = ad?.companionResourceType
        this.adBaseManager = adBaseManager

        listener?.get()?.onUpdate(
            companionId,
            true,
            companionResource,
            resourceType,
            adData?.companionVast?.companionClickThrough,
            adData?.companionVast?.width,
            adData?.companionVast?.height
        )
    }

    override fun checkForNewData() {
        val ad = CompanionManager.state.ad

        // Reload is skipped only when the held and current ads both have a non-null companionVast
        // that compares equal; otherwise, including when both are null, the model adopts the
        // state's ad and base manager and reports a reload.
        val adLoadRequired = if (adData?.companionVast != null && adData?.companionVast == ad?.companionVast) {
            false
        } else {
            this.adData = ad
            this.companionResource = ad?.companionResource
            this.resourceType = ad?.companionResourceType
            this.adBaseManager = CompanionManager.state.adBaseManager
            true
        }

        listener?.get()?.onUpdate(
            companionId,
            adLoadRequired,
            companionResource,
            resourceType,
            adData?.companionVast?.companionClickThrough,
            adData?.companionVast?.width,
            adData?.companionVast?.height
        )
    }

    override fun cleanup() {
        CompanionManager.state.removeModel(this)
    }

    override fun fireCompanionClickTrackingUrls() {
        val adData = adData
        val trackings = adData?.companionVast?.companionClickTracking
        trackings?.forEach { tracking ->
            val url = tracking.value ?: ""
            if (url.isNotEmpty()) {
                sendClickTrackingEvent(adBaseManager, adData)
                UrlRetryManager.instance.requestWithManager(url, adBaseManager, null, null)
            }
        }

        // The PAL click signal, the companion click URLs and the view-click event below are sent
        // even when the ad has no click tracking entries.
        adBaseManager?.palNonceHandler?.sendAdClick()

        adBaseManager?.let { adBaseManager ->
            this.adData?.let { ad ->
                adBaseManager.adEventFirer.fireCompanionClickUrls(adBaseManager, ad)
            }
        }

        sendViewClickEvent(adBaseManager, this.adData)
    }

    override fun fireCreatedViewTrackingUrls() {
        // The idle flag lives in the shared state, so only the first call after an updateAd fires
        // creative-view; with several registered models, only one of them reports it per ad
        // update.
        if (!CompanionManager.state.isIdle) {
            CompanionManager.state.markIdle()
            adBaseManager?.let { adBaseManager ->
                adData?.let { ad ->
                    // The duration is read but not used
                    this.adData?.duration
                    adBaseManager.adEventFirer.fireTrackingEvents(
                        adBaseManager,
                        ad,
                        Tracking.EventType.CREATIVE_VIEW,
                        Tracking.MetricType.COMPANION_AD_METRIC,
                        true
                    )
                }
            }
        }
    }

    override fun initialize() {
        val currentAd = CompanionManager.state.ad

        // Unlike checkForNewData, the state's ad is adopted only if it has both a resource and a
        // type and its companionVast differs; otherwise the previously held data is reported with
        // no reload.
        val adLoadRequired = if (currentAd?.companionResource != null && currentAd.companionResourceType != null) {
            if (adData?.companionVast != currentAd.companionVast) {
                this.companionResource = currentAd.companionResource
                this.resourceType = currentAd.companionResourceType
                this.adData = currentAd
                this.adBaseManager = CompanionManager.state.adBaseManager
                true
            } else {
                false
            }
        } else {
            false
        }

        // The listener hears that initialization finished before it receives the first update.
        listener?.get()?.onInitializationFinished(companionId)

        listener?.get()?.onUpdate(
            companionId,
            adLoadRequired,
            companionResource,
            resourceType,
            adData?.companionVast?.companionClickThrough,
            adData?.companionVast?.width,
            adData?.companionVast?.height
        )
    }

    override fun notifyMotionEventUp(event: MotionEvent) {
        adBaseManager?.palNonceHandler?.sendTouch(event)
    }

    override fun onContentFailedToLoad(errorCode: Int?, errorMessage: String?) {
        sendLoadErrorEvent(adBaseManager, adData, errorCode, errorMessage)
    }

    override fun register(): Boolean {
        // Always returns true; registering a model that is already present leaves the list
        // unchanged.
        CompanionManager.state.addModel(this)
        return true
    }

    override fun setListener(listener: AdCompanionModelInterface.Listener?) {
        // A null listener is still wrapped, so get() yields null and later callbacks are skipped.
        this.listener = WeakReference(listener)
    }

    override fun unregister() {
        CompanionManager.state.removeModel(this)
    }
}
