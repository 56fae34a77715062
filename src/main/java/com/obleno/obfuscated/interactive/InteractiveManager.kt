/*
 * Links one ad's detector to its actions, which are stored under integer indexes. It turns
 * detector and action callbacks into action starts, notifications, tracking URL requests, ad skips
 * and analytics events. The constructor registers this object as a weak listener on the detector
 * and on every action. When the detector reports that it has finished, it clears those listeners,
 * deletes the notification channel and tells its own listener it is detached. Ad state changes are
 * forwarded to the detector, and each track method logs the ad's base analytics params plus the
 * relevant detector or action id.
 */
package com.obleno.obfuscated.interactive

import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.ad.core.AdRuntime
import com.ad.core.adBaseManager.AdEvent
import com.ad.core.analytics.AnalyticsCollector
import com.ad.core.analytics.AnalyticsEvent
import com.ad.core.macro.UrlRetryManager
import com.ad.core.utils.phone.NotificationHelper
import com.ad.core.utils.phone.SDKError
import com.obleno.interactivead.InteractiveAdModule
import com.obleno.interactivead.InteractivityEvent
import com.obleno.interactivead.internal.action.Action
import com.obleno.interactivead.internal.action.ImmediateAction
import com.obleno.interactivead.internal.action.SkipAction
import com.obleno.interactivead.internal.detection.Detector
import com.obleno.interactivead.internal.detection.DetectorController
import com.obleno.interactivead.internal.model.InteractiveTrackingKey
import com.obleno.interactivead.internal.model.PlayMediaFileAd
import com.obleno.interactivead.internal.model.PlayMediaFileParams
import com.obleno.interactivead.internal.model.SpeechParams
import com.obleno.obfuscated.ad.AdBaseManagerForModules
import com.obleno.obfuscated.ad.AdInfo
import com.obleno.obfuscated.ad.appendQueryParams
import com.obleno.obfuscated.logging.Logger
import com.obleno.obfuscated.speech.SpeechDetector
import java.lang.ref.WeakReference

/**
 * The detector passed in must be a DetectorController, because the init block casts it without a
 * check and would throw ClassCastException otherwise.
 */
class InteractiveManager(
    val adBaseManager: AdBaseManagerForModules,
    val adData: AdInfo,
    private val detector: Detector,
    private val actions: Map<Int, Action>
): Detector.Listener,
    Action.Listener {


    /**
     * Only onInteractivityEvent must be implemented; the other two members have defaults, and
     * shouldHandleCoupon answers false unless overridden.
     */
    interface Listener {
        fun onInteractivityEvent(interactive: InteractiveManager, event: InteractivityEvent)

        /**
         * Called from onFinished(detector) only after the detector and action listeners have been
         * cleared and the notification channel deleted.
         */
        fun onDetached(interactive: InteractiveManager) {}

        /**
         * @param couponUri the coupon uri
         * @return whether the coupon was handled
         */
        fun shouldHandleCoupon(interactive: InteractiveManager, couponUri: Uri): Boolean = false
    }

    /**
     * Reads the shared counter, then increments it, so the first manager builds
     * NotificationHelper("0", 0), the second ("1", 10000) and the third ("2", 20000).
     */
    private val notifier = nextId.let {
        nextId++
        NotificationHelper(it.toString(), it * 10000)
    }

    /**
     * Stays null until setListener is called. Because the reference is weak, every callback uses
     * listener?.get() and silently does nothing once the listener has been collected.
     */
    private var listener: WeakReference<Listener>? = null
    /**
     * Set by tryAutoSkip so that this path calls skipAd and reports SKIP_AD at most once per
     * manager.
     */
    private var skipped = false

    init {
        // Both the detector and the actions get weak references, so registering does not keep this
        // manager alive from their side.
        val weakRef = WeakReference<Detector.Listener>(this)
        (detector as DetectorController).setListener(weakRef)
        for (action in actions.values) {
            action.setListener(WeakReference(this))
        }
    }

    // ID generator
    companion object {
        private var nextId: Int = 0
    }

    /**
     * Looks up the action by index. If no action exists for that index, nothing is started, but
     * the delayed auto-skip is still scheduled and the detection is still tracked.
     */
    override fun onDetected(detector: Detector, index: Int) {
        // On Android 10+ with no active module, actions other than these two go to the module's pending actions
        val variableListening: Boolean = isVariableListeningEnabled()
        val action: Action?
        if (!AdRuntime.instance.isAnyModuleActive() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            action = this.actions[index]
            if (action != null) {
                if (action is ImmediateAction) {
                    action.start()
                } else if (action is SkipAction) {
                    if (!variableListening) {
                        action.start()
                    }
                } else {
                    // The action is queued on the module rather than started, so nothing runs it
                    // from this class.
                    InteractiveAdModule.instance.pendingActions().add(action)
                }
            }
        } else {
            // Otherwise every action starts at once, with the same SkipAction exception under
            // variable listening.
            action = this.actions[index]
            if (action != null) {
                if (action is SkipAction) {
                    if (!variableListening) {
                        action.start()
                    }
                } else {
                    action.start()
                }
            }
        }
        // Runs on the main thread one second after any detection, even when the action was queued
        // or absent. tryAutoSkip itself decides whether anything happens.
        Handler(Looper.getMainLooper()).postDelayed({ tryAutoSkip() }, 1000L)
        // Uses the same index, so an index with no action is logged without the "action" param.
        trackDetected(index)
    }

    /**
     * Action completion only produces analytics; it changes no state here.
     */
    override fun onFinished(action: Action) {
        trackActionFinished(action)
    }

    /**
     * A notification is shown only when the detector model has one under this key. Then every
     * tracking URL for the key is requested with the extra params appended, or with an empty query
     * when additionalParams is null.
     */
    override fun onEvent(detector: Detector, trackingKey: InteractiveTrackingKey, additionalParams: Map<String, String>?) {
        detector.model().notifications?.get(trackingKey.key())?.let {
            notifier.showNotification(
                title = it.title, text = it.text, imageUrl = it.bigIconURL, autoCancel = true, intent = null
            )
        }
        detector.model().trackingEvents.get(trackingKey.key())?.let {
            it.forEach {
                UrlRetryManager.instance.requestWithManager(appendQueryParams(it, buildQuery(additionalParams)), adBaseManager, null, null)
            }
        }

        trackEvent(trackingKey = trackingKey)
    }

    override fun onPaused(detector: Detector) {
        trackPaused()
    }

    /**
     * Unlike a detection, an error attempts the auto-skip immediately rather than after the
     * one-second delay.
     */
    override fun onError(detector: Detector, error: Error) {
        trackError(error)
        tryAutoSkip()
    }

    override fun onStarted(detector: Detector) {
        trackStarted()
    }

    /**
     * Detaches from the detector and every action before notifying the listener, so no further
     * callbacks from them reach this manager.
     */
    override fun onFinished(detector: Detector) {
        (detector as DetectorController).setListener(null)
        this.actions.forEach {
            it.value.setListener(null)
        }

        notifier.deleteChannel()
        listener?.get()?.onDetached(this)

        trackDetectorFinished()
    }

    override fun onStopped(detector: Detector) {
        trackStopped()
    }

    /**
     * The skip is attempted before the not-detected event is logged.
     */
    override fun onNotDetected(detector: Detector) {
        tryAutoSkip()
        trackNotDetected()
    }

    override fun onResumed(detector: Detector) {
        trackResumed()
    }

    /**
     * Reads the id value from the detector's model; used by all detector-level track methods.
     */
    private fun getDetectorId(detector: Detector) : String {
        return detector.model().id.value
    }

    /**
     * Mirrors the detector onEvent, but trackingEvents on the action model may be null, in which
     * case no URL is requested.
     */
    override fun onEvent(action: Action, interactiveTrackingKey: InteractiveTrackingKey, additionalParams: Map<String, String>?) {
        action.model().notifications?.get(interactiveTrackingKey.key())?.let {
            notifier.showNotification(
                title = it.title, text = it.text, imageUrl = it.bigIconURL, autoCancel = true, intent = null
            )
        }
        action.model().trackingEvents?.get(interactiveTrackingKey.key())?.let { urls ->
            urls.forEach {
                UrlRetryManager.instance.requestWithManager(appendQueryParams(it, buildQuery(additionalParams)), adBaseManager, null, null)
            }
        }
        trackActionEvent(action = action, interactiveTrackingKey = interactiveTrackingKey)
    }

    /**
     * Returns null when the action, its model or its id is missing, which lets callers skip the
     * "action" param.
     */
    private fun getActionId(action: Action?) : String? {
        return action?.model()?.id?.value
    }

    /**
     * Joins entries as key=value with '&' and drops the leading separator. For {"a":"1","b":"2"},
     * "&a=1&b=2" becomes "a=1&b=2". Keys and values are inserted as they are, and a null or empty
     * map gives "".
     */
    private fun buildQuery(additionalParams: Map<String, String>?) : String {
        var query: String = ""
        if (additionalParams != null) {
            additionalParams.keys.forEach {
                query += "&" + it + "=" + additionalParams.get(it)
            }
            if (query.length > 0) {
                query = query.substring(1)
            }
        }
        return query
    }

    /**
     * The weak reference is copied to a local once, so every branch reads the same reference.
     */
    override fun onInteractivityEvent(action: Action, event: InteractivityEvent) {
        val listener = listener
        when (event) {
            InteractivityEvent.START_APP -> {
                listener?.get()?.let {
                    it.onInteractivityEvent(this, event)
                }
            }
            InteractivityEvent.SKIP_AD -> {
                // The skip is requested from the ad manager before the listener hears about it.
                adBaseManager.skipAd()
                listener?.get()?.let {
                    it.onInteractivityEvent(this, event)
                }
            }
            InteractivityEvent.PLAY_MEDIA_FILE -> {
                // If the action's params are not PlayMediaFileParams, the method returns without
                // playing anything and without notifying the listener.
                val media = (action.model().params as? PlayMediaFileParams) ?: return
                adBaseManager.playMediaFile(PlayMediaFileAd(media))
                listener?.get()?.let {
                    it.onInteractivityEvent(this, event)
                }
            }
        }
    }

    /**
     * Returns false when no listener was set or the listener has been collected.
     */
    override fun shouldHandleCoupon(couponUri: Uri): Boolean {
        return listener?.get()?.run {
            shouldHandleCoupon(this@InteractiveManager, couponUri)
        } ?: false
    }

    /**
     * True only for a SpeechDetector whose params are SpeechParams with variableListening set to
     * true; any other detector or params type gives false.
     */
    private fun isVariableListeningEnabled(): Boolean {
        return this.detector is SpeechDetector && (this.detector.model().params as? SpeechParams)?.variableListening == true
    }

    /**
     * Called after detections, errors and not-detected events. With variable listening on, the
     * first of these skips the ad and reports SKIP_AD; later calls do nothing.
     */
    private fun tryAutoSkip() {
        if (isVariableListeningEnabled() && !skipped) {
            skipped = true
            adBaseManager.skipAd()
            listener?.get()?.let {
                it.onInteractivityEvent(this, InteractivityEvent.SKIP_AD)
            }
        }
    }

    /**
     * Does nothing when the detector is not a DetectorController. Otherwise it stops the detector
     * first and then releases it.
     */
    fun stopDetector() {
        (detector as? DetectorController)?.let {
            it.stop()
            it.release()
        }
    }

    /**
     * All track methods follow the same pattern: base params from AnalyticsEvent.buildParams, then
     * ids and keys, then a log call made only when the runtime has an analytics collector.
     */
    fun trackActionEvent(action: Action, interactiveTrackingKey: InteractiveTrackingKey) {
        val params = mutableMapOf<String, Any>()
        params.putAll(AnalyticsEvent.buildParams(adBaseManager, adData, null))
        getActionId(action)?.let {
            params.put("action", it)
        }
        params.put("event", interactiveTrackingKey.key())
        val analyticsEvent = AnalyticsEvent(
            id = "interactive-manager-detector-action-event-fire",
            category = "IADS",
            level = AnalyticsCollector.Level.INFO,
            params = params,
            customParams = adBaseManager.analyticsLifecycle?.customData?.params?.toMap()
        )
        AdRuntime.instance.analytics?.let {
            it.log(analyticsEvent)
        }
    }

    fun trackActionFinished(action: Action) {
        val params = mutableMapOf<String, Any>()
        params.putAll(AnalyticsEvent.buildParams(adBaseManager, adData, null))
        getActionId(action)?.let {
            params.put("action", it)
        }

        val analyticsEvent = AnalyticsEvent(
            id = "interactive-manager-detector-action-finished",
            category = "IADS",
            level = AnalyticsCollector.Level.INFO,
            params = params,
            customParams = adBaseManager.analyticsLifecycle?.customData?.params?.toMap()
        )
        AdRuntime.instance.analytics?.let {
            it.log(analyticsEvent)
        }
    }

    /**
     * Combines the detector id with the optional action id for the given index, and also writes a
     * log line.
     */
    fun trackDetected(index: Int) {
        val params = mutableMapOf<String, Any>()
        params.putAll(AnalyticsEvent.buildParams(adBaseManager, adData, null))
        params.put("detector", getDetectorId(detector))
        getActionId(actions[index])?.let {
            params.put("action", it)
        }
        val analyticsEvent = AnalyticsEvent(
            id = "interactive-manager-detector-detected",
            category = "IADS",
            level = AnalyticsCollector.Level.INFO,
            params = params,
            customParams = adBaseManager.analyticsLifecycle?.customData?.params?.toMap()
        )
        AdRuntime.instance.analytics?.let {
            it.log(analyticsEvent)
        }

        Logger.log("Interactive", "$detector - didDetect")
    }

    fun trackDetectorFinished() {
        val params = mutableMapOf<String, Any>()
        params.putAll(AnalyticsEvent.buildParams(adBaseManager, adData, null))
        params.put("detector", getDetectorId(detector))
        val analyticsEvent = AnalyticsEvent(
            id = "interactive-manager-detector-finished",
            category = "IADS",
            level = AnalyticsCollector.Level.INFO,
            params = params,
            customParams = adBaseManager.analyticsLifecycle?.customData?.params?.toMap()
        )
        AdRuntime.instance.analytics?.let {
            it.log(analyticsEvent)
        }
    }

    /**
     * The error code is always the detection-failed code; the message is cut to its first 200
     * characters, and is omitted when localizedMessage is null.
     */
    fun trackError(error: Error) {
        val params = mutableMapOf<String, Any>()
        params.putAll(AnalyticsEvent.buildParams(adBaseManager, adData, null))
        params.put("detector", getDetectorId(detector))
        params["error"] = (SDKError.SDKErrorCode.DETECTION_FAILED_ERROR.rawValue).toString()
        error.localizedMessage?.let {
            params.put("errorMessage", it.take(200))
        }
        val analyticsEvent = AnalyticsEvent(
            id = "interactive-manager-detector-error",
            category =  "IADS",
            level = AnalyticsCollector.Level.ERROR,
            params = params,
            customParams = adBaseManager.analyticsLifecycle?.customData?.params?.toMap()
        )
        AdRuntime.instance.analytics?.let {
            it.log(analyticsEvent)
        }
    }

    /**
     * Logs under the detector id with the tracking key's string as "event"; it is the analytics
     * step that closes the detector onEvent.
     */
    fun trackEvent(trackingKey: InteractiveTrackingKey) {
        val params = mutableMapOf<String, Any>()
        params.putAll(AnalyticsEvent.buildParams(adBaseManager, adData, null))
        params.put("detector", getDetectorId(detector))
        params.put("event", trackingKey.key())

        val analyticsEvent = AnalyticsEvent(
            id = "interactive-manager-detector-event-fire",
            category = "IADS",
            level = AnalyticsCollector.Level.INFO,
            params = params,
            customParams = adBaseManager.analyticsLifecycle?.customData?.params?.toMap()
        )
        AdRuntime.instance.analytics?.let {
            it.log(analyticsEvent)
        }
    }

    /**
     * Besides the analytics event, it writes a log line using the detector's toString.
     */
    fun trackNotDetected() {
        val params = mutableMapOf<String, Any>()
        params.putAll(AnalyticsEvent.buildParams(adBaseManager, adData, null))
        params.put("detector", getDetectorId(detector))

        val analyticsEvent = AnalyticsEvent(
            id = "interactive-manager-detector-not-detected",
            category = "IADS",
            level = AnalyticsCollector.Level.INFO,
            params = params,
            customParams = adBaseManager.analyticsLifecycle?.customData?.params?.toMap()
        )
        AdRuntime.instance.analytics?.let {
            it.log(analyticsEvent)
        }

        Logger.log("Interactive", "$detector - didNotDetect")
    }

    fun trackPaused() {
        val params = mutableMapOf<String, Any>()
        params.putAll(AnalyticsEvent.buildParams(adBaseManager, adData, null))
        params.put("detector", getDetectorId(detector))

        val analyticsEvent = AnalyticsEvent(
            id = "interactive-manager-detector-paused",
            category = "IADS",
            level = AnalyticsCollector.Level.INFO,
            params = params,
            customParams = adBaseManager.analyticsLifecycle?.customData?.params?.toMap()
        )
        AdRuntime.instance.analytics?.let {
            it.log(analyticsEvent)
        }
    }

    fun trackResumed() {
        val params = mutableMapOf<String, Any>()
        params.putAll(AnalyticsEvent.buildParams(adBaseManager, adData, null))
        params.put("detector", getDetectorId(detector))

        val analyticsEvent = AnalyticsEvent(
            id = "interactive-manager-detector-resumed",
            category = "IADS",
            level = AnalyticsCollector.Level.INFO,
            params = params,
            customParams = adBaseManager.analyticsLifecycle?.customData?.params?.toMap()
        )
        AdRuntime.instance.analytics?.let {
            it.log(analyticsEvent)
        }
    }

    /**
     * Together with trackStopped and trackDetected, it is one of the three detector track methods
     * that also write a log line.
     */
    fun trackStarted() {
        val params = mutableMapOf<String, Any>()
        params.putAll(AnalyticsEvent.buildParams(adBaseManager, adData, null))
        params.put("detector", getDetectorId(detector))

        val analyticsEvent = AnalyticsEvent(
            id = "interactive-manager-detector-started",
            category = "IADS",
            level = AnalyticsCollector.Level.INFO,
            params = params,
            customParams = adBaseManager.analyticsLifecycle?.customData?.params?.toMap()
        )
        AdRuntime.instance.analytics?.let {
            it.log(analyticsEvent)
        }

        Logger.log("Interactive", "$detector - didStart")
    }

    fun trackStopped() {
        val params = mutableMapOf<String, Any>()
        params.putAll(AnalyticsEvent.buildParams(adBaseManager, adData, null))
        params.put("detector", getDetectorId(detector))

        val analyticsEvent = AnalyticsEvent(
            id = "interactive-manager-detector-stopped",
            category = "IADS",
            level = AnalyticsCollector.Level.INFO,
            params = params,
            customParams = adBaseManager.analyticsLifecycle?.customData?.params?.toMap()
        )
        AdRuntime.instance.analytics?.let {
            it.log(analyticsEvent)
        }

        Logger.log("Interactive", "$detector - didStop")
    }

    /**
     * Replaces any previous listener; passing null stops all listener callbacks.
     */
    fun setListener(listener: WeakReference<Listener>?) {
        this.listener = listener
    }

    /**
     * Every listed state is forwarded to the detector when it is a DetectorController; only
     * Initialized and Completed also touch the notification channel.
     */
    fun onAdStateChanged(state: AdEvent.Type.State) {
        when (state) {
            AdEvent.Type.State.Initialized -> {
                // The channel is created before the detector hears Initialized, so notifications
                // raised in response have a channel to use.
                notifier.createChannel(false)
                (detector as? DetectorController)?.let {
                    it.onAdStateChanged(state)
                }
            }
            AdEvent.Type.State.Completed -> {
                (detector as? DetectorController)?.let {
                    it.onAdStateChanged(state)
                }
                // The channel is deleted only after the detector has handled Completed.
                notifier.deleteChannel()
            }
            // These states are forwarded without any other work.
            AdEvent.Type.State.Unknown,
            AdEvent.Type.State.PreparingForPlay,
            AdEvent.Type.State.ReadyForPlay,
            AdEvent.Type.State.WillStartBuffering,
            AdEvent.Type.State.DidFinishBuffering,
            AdEvent.Type.State.DidStartPlaying,
            AdEvent.Type.State.DidResumePlaying,
            AdEvent.Type.State.DidPausePlaying,
            AdEvent.Type.State.DidFinishPlaying,
            AdEvent.Type.State.AdUpdated,
            AdEvent.Type.State.DidSkip,
            AdEvent.Type.State.NotUsed -> {
                (detector as? DetectorController)?.let {
                    it.onAdStateChanged(state)
                }
            }
            else -> {

            }
        }
    }

    override fun toString(): String {
        return "Interactive(adBaseManagerForModules=$adBaseManager, adData=$adData, detector=$detector, actions=$actions)"
    }

    /**
     * Compares the four constructor values; notifier, listener and skipped are ignored. Two
     * managers built from equal inputs are therefore equal even though their notifiers differ.
     */
    override fun equals(other: Any?): Boolean {
        return this === other ||
                other is InteractiveManager &&
                adBaseManager == other.adBaseManager &&
                adData == other.adData &&
                detector == other.detector &&
                actions == other.actions
    }

    /**
     * Combines the same four values as equals, multiplying by 31 at each step so that equal
     * managers hash alike.
     */
    override fun hashCode(): Int {
        var result = adBaseManager.hashCode()
        result = 31 * result + adData.hashCode()
        result = 31 * result + detector.hashCode()
        result = 31 * result + actions.hashCode()
        return result
    }
}
