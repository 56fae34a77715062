/*
 * Holds the state of one video id: the surface, the current ad, the ad base manager and the video
 * state. It connects the view side to AdVideoPlayerManager. initializeModel registers the model
 * with AdVideoPlayerManager and with the plugin module for foreground updates, and cleanupModel
 * undoes both registrations. AdVideoPlayerManager writes ad and adBaseManager and calls the notify
 * helpers, which pass each event to the weakly held listener tagged with videoId. A click fires
 * the click tracking URLs, a touch on palNonceHandler, the video click URLs and an analytics
 * event.
 */
package com.ad.core.video.internal

import android.view.MotionEvent
import android.view.Surface
import com.ad.core.AdRuntime
import com.ad.core.adFetcher.model.Tracking
import com.ad.core.analytics.AnalyticsCollector
import com.ad.core.analytics.AnalyticsEvent
import com.ad.core.macro.UrlRetryManager
import com.ad.core.video.AdVideoState
import com.obleno.obfuscated.ad.AdBaseManagerForModules
import com.obleno.obfuscated.ad.AdInfo
import com.obleno.obfuscated.ipc.IpcClient
import java.lang.ref.WeakReference

/**
 * [AdVideoModel] is responsible for providing and updating all data needed for displaying the ad
 * video.
 *
 * It keeps references to the [AdBaseManagerForModules], the current ad and surface, as well as the
 * current video state.
 */
internal class AdVideoModel(private val videoId: Int) : AdVideoModelInterface, IpcClient.IpcListener {
    /**
     * Held weakly, so the model does not keep its listener alive. Once the listener is collected,
     * every notify helper does nothing.
     */
    private var listenerRef: WeakReference<AdVideoModelInterface.Listener>? = null

    /**
     * Changed only by setSurface, clearSurface and cleanupModel. AdVideoPlayerManager reads it
     * whenever it attaches or clears the surface on a player.
     */
    var surface: Surface? = null
        private set
    /**
     * Written by AdVideoPlayerManager when an ad starts or finishes playing, and by addModel when
     * it replays an ad that is already playing.
     */
    var ad: AdInfo? = null

    /**
     * Set by AdVideoPlayerManager when the first ad initializes, or when the model is added after
     * that, and cleared when all ads complete. While it is null, click tracking and touch
     * forwarding do nothing.
     */
    var adBaseManager: AdBaseManagerForModules? = null
    /**
     * Kept even while no player exists. AdVideoPlayerManager pushes it to the player once the
     * player becomes known.
     */
    var state: AdVideoState = AdVideoState.NORMAL
        private set

    /**
     * Makes repeated initializeModel calls no-ops. cleanupModel resets it, so the model can be
     * initialized again.
     */
    private var initialized = false

    override fun setAdVideoState(state: AdVideoState) {
        this.state = state

        // Forward state to player
        AdVideoPlayerManager.setPlayerVideoState(videoId, state)

        // Track collapse and expand events
        if (state == AdVideoState.COLLAPSED || state == AdVideoState.EXPANDED) {
            // An event fires only when both the manager and the ad are present. For example,
            // COLLAPSED with both set fires PLAYER_COLLAPSE. The state itself is always stored and
            // forwarded.
            adBaseManager?.also { abm ->
                ad?.also { ad ->
                    abm.adEventFirer.fireTrackingEvents(
                        adBaseManagerForModules = abm,
                        ad = ad,
                        eventType = if (state == AdVideoState.COLLAPSED) Tracking.EventType.PLAYER_COLLAPSE else Tracking.EventType.PLAYER_EXPAND,
                        metricType = Tracking.MetricType.LINEAR_AD_METRIC,
                        enabled = true
                    )
                }
            }
        }
    }

    override fun setListener(listener: AdVideoModelInterface.Listener?) {
        this.listenerRef = listener?.let { WeakReference(it) }
    }

    override fun initializeModel() {
        if (initialized) {
            return
        }

        initialized = true

        // Sent before any registration, so the listener gets this callback before the
        // onAppStateChanged, click-through and size callbacks that follow.
        listenerRef?.get()?.onInitializationFinished(videoId)

        AdRuntime.instance.pluginModule?.apply {
            addListener(this@AdVideoModel)
        }
        // Reports the current foreground status right away, instead of waiting for the next
        // onUpdateProcessState.
        AdRuntime.instance.pluginModule?.let {
            notifyForegroundStatus(it.isForeground())
        }

        // Done last, because addModel attaches any surface already set and replays an ad that is
        // already playing.
        AdVideoPlayerManager.addModel(videoId, this)
    }

    override fun cleanupModel() {
        initialized = false

        AdRuntime.instance.pluginModule?.apply {
            removeListener(this@AdVideoModel)
        }
        // surface is cleared only after this call, because detachSurface reads the surface from
        // the registered model to clear it on the player.
        AdVideoPlayerManager.removeModel(videoId)
        surface = null

        // The listener is told last, after the player side has been released.
        listenerRef?.get()?.onCleanupFinished(videoId)
    }

    override fun setSurface(surface: Surface) {
        // Stored first, because attachSurface reads the surface from this model. If no player is
        // known yet, nothing is attached until DidStartPlaying or addModel.
        this.surface = surface

        // Set surface on player
        AdVideoPlayerManager.attachSurface(videoId, this)
    }

    override fun clearSurface() {
        // The player is detached before the field is nulled, because detachSurface reads the
        // surface from this model.
        AdVideoPlayerManager.detachSurface(videoId)
        surface = null
    }

    override fun notifyMotionEventUp(event: MotionEvent) {
        // Forwards the touch only when a manager with a palNonceHandler is set.
        adBaseManager?.palNonceHandler?.sendTouch(event)
    }

    override fun onUpdateProcessState(isInForeground: Boolean) {
        notifyForegroundStatus(isInForeground)
    }

    // Communication helpers

    fun notifyVideoSizeChanged(width: Int, height: Int) {
        listenerRef?.get()?.onVideoSizeChanged(vid = videoId, width = width, height = height)
    }

    fun notifyClickThroughChanged(url: String?) {
        listenerRef?.get()?.onVideoClickThroughChanged(vid = videoId, videoClickThrough = url)
    }

    fun notifyBufferingEnded() {
        listenerRef?.get()?.onVideoBufferingEnd(videoId)
    }

    fun notifyBufferingStarted() {
        listenerRef?.get()?.onVideoBufferingStart(videoId)
    }

    fun notifyVideoEnded() {
        listenerRef?.get()?.onVideoEnded(videoId)
    }

    fun notifyVideoStarted() {
        listenerRef?.get()?.onVideoStarted(videoId)
    }

    private fun notifyForegroundStatus(isInForeground: Boolean) {
        listenerRef?.get()?.onAppStateChanged(videoId, isInForeground)
    }

    // Tracking

    override fun fireClickTrackingUrls() {
        // Each click tracking URL goes through UrlRetryManager. With no ad or no URLs, nothing is
        // requested.
        ad?.clickTrackingUrls?.forEach { url ->
            UrlRetryManager.instance.requestWithManager(url, adBaseManager, null, null)
        }

        // The remaining tracking needs the manager, and the video click URLs and the analytics
        // event also need the ad.
        adBaseManager?.also { abm ->
            abm.palNonceHandler?.sendAdClick()

            ad?.also { ad ->
                abm.adEventFirer.fireVideoClickUrls(abm, ad)
                trackClickThrough(abm, ad)
            }
        }
    }

    private fun trackClickThrough(adBaseManager: AdBaseManagerForModules, ad: AdInfo) {
        // The parameters come from AnalyticsEvent.buildParams. customParams is null if any link in
        // the analyticsLifecycle chain is null, and the event is logged only when analytics is
        // present.
        val propsMap: MutableMap<String, Any?> = mutableMapOf()
        propsMap.putAll(
            AnalyticsEvent.buildParams(adBaseManager, ad, null)
        )
        val event = AnalyticsEvent(
            id = "ad-video-view-click",
            category = "ADREP",
            level = AnalyticsCollector.Level.INFO,
            params = propsMap,
            customParams = adBaseManager.analyticsLifecycle?.customData?.params?.toMap()
        )
        AdRuntime.instance.analytics?.log(event)
    }
}
