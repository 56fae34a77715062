/*
 * Wraps a measurement ad session and its ad-event and media-event objects, forwarding player
 * lifecycle callbacks to them and logging analytics events for session start, finish, load,
 * impression and failures. The constructor builds the session through the factories; if no session
 * is created, both event wrappers stay null and every later forward becomes a no-op. Most public
 * on-methods launch on a Main-dispatcher scope, so forwarding runs on the main thread in launch
 * order. startTracking moves the tracker from pending to active and replays interactions queued
 * while pending; shutdown finishes the session, after which impressions and interactions are
 * refused.
 */
package com.obleno.obfuscated.omsdk.factory

import com.ad.core.AdRuntime
import com.ad.core.analytics.AnalyticsCollector
import com.ad.core.analytics.AnalyticsEvent
import com.ad.core.utils.phone.MainThreadRunner
import com.ad.core.utils.phone.SDKError
import com.obleno.obfuscated.adsession.AdSession
import com.obleno.obfuscated.adsession.CreativeType
import com.obleno.obfuscated.adsession.ErrorType
import com.obleno.obfuscated.adsession.ImpressionType
import com.obleno.obfuscated.adsession.VerificationScriptResource
import com.obleno.obfuscated.media.InteractionType
import com.obleno.obfuscated.media.PlayerState
import com.obleno.obfuscated.media.Position
import com.obleno.obfuscated.media.VastProperties
import com.obleno.obfuscated.logging.Logger
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Subclasses supply isVideoAd; creativeType is used for session creation and to choose the error
 * type reported by onError.
 */
abstract class OmsdkTracker(
    omsdkAdSessionFactory: OmsdkAdSessionFactory,
    omsdkAdEventsFactory: OmsdkAdEventsFactory,
    omsdkMediaEventsFactory: OmsdkMediaEventsFactory,
    verificationScriptResources: List<VerificationScriptResource>,
    private val trackerData: OmsdkTrackerData,
    private val creativeType: CreativeType
) {

    /**
     * The two flags give three states: pending (not started, not finished), active (started, not
     * finished) and finished. A tracker shut down before startTracking is neither pending nor
     * active.
     */
    val isActive: Boolean get() = started && !isFinished
    val isPending: Boolean get() = !started && !isFinished

    /**
     * Work launched here runs on the main thread, one coroutine at a time, in the order the
     * on-methods were called.
     */
    val scope = CoroutineScope(Dispatchers.Main + CoroutineName(TAG))

    /**
     * Null when the session factory returns null; adEvents and mediaEvents are then null as well.
     */
    val adSession: AdSession?
    val adEvents: OmsdkAdEventsWrapper?
    val mediaEvents: OmsdkMediaEventsWrapper?

    private var started = false
    var isFinished = false
    /**
     * Guards onImpression so impressionOccurred is forwarded at most once per tracker.
     */
    private var impressionSent = false
    abstract fun isVideoAd(): Boolean

    /**
     * Read once at construction and compared against the media duration in onLoaded.
     */
    private val skipDelaySeconds = trackerData.skipDelaySeconds

    // Interactions received before startTracking(); replayed once tracking starts.
    val pendingStates = ArrayList<Any>()

    /**
     * The session must be created first because both event objects are built from it.
     */
    init {
        adSession = omsdkAdSessionFactory.createAdSession(
            verificationScriptResources,
            creativeType,
            ImpressionType.BEGIN_TO_RENDER
        )
        // With no session, an error analytics event is logged for each missing wrapper instead of
        // creating it.
        adEvents = if (adSession != null) {
            omsdkAdEventsFactory.createAdEvents(adSession)
        } else {
            sendBadAdEventsEvent()
            null
        }
        mediaEvents = if (adSession != null) {
            omsdkMediaEventsFactory.createMediaEvents(adSession)
        } else {
            sendBadMediaEventsEvent()
            null
        }
    }

    /**
     * Runs directly on the caller's thread, not through scope.
     */
    fun startTracking() {
        Logger.d(
            TAG,
            "startTracking(): Calling OMSDK adSession?.start()"
        )
        // The start analytics event is logged only when a session exists, and before the session
        // is started.
        adSession?.also {
            sendSessionStartEvent()
            it.start()
        }
        // Set before the replay so trackInteraction sees isActive and forwards each queued
        // interaction instead of queueing it again.
        started = true
        pendingStates.forEach {
            when (it) {
                is InteractionType -> trackInteraction(it)
                is PlayerState -> mediaEvents?.playerStateChange(it)
                else -> {
                    // In debuggable builds an unknown entry throws, aborting the replay and
                    // leaving the list uncleared; otherwise it is logged and skipped.
                    if (MainThreadRunner.instance.isDebuggable()) {
                        throw IllegalArgumentException("Unknown pending state: [${it}]")
                    } else {
                        Logger.w(
                            TAG,
                            "Unknown pending state: [${it}]"
                        )
                    }
                }
            }
        }
        // Cleared so a second startTracking call does not replay the same entries.
        pendingStates.clear()
    }

    private fun sendBadAdEventsEvent() {
        // The event carries no attributes.
        val names: Map<String, String> = LinkedHashMap()
        val event = AnalyticsEvent(
            "omsdk-bad-adEvents",
            "OMSDK",
            AnalyticsCollector.Level.ERROR,
            names
        )
        AdRuntime.instance.analytics?.log(event)
    }

    private fun sendBadMediaEventsEvent() {
        val names: Map<String, String> = LinkedHashMap()
        val event = AnalyticsEvent(
            "omsdk-bad-media-events",
            "OMSDK",
            AnalyticsCollector.Level.ERROR,
            names
        )
        AdRuntime.instance.analytics?.log(event)
    }

    private fun sendSessionFinishEvent() {
        val event = AnalyticsEvent(
            "omsdk-adSession-finish",
            "OMSDK",
            AnalyticsCollector.Level.INFO,
            emptyMap()
        )
        AdRuntime.instance.analytics?.log(event)
    }

    private fun sendSessionStartEvent() {
        val event = AnalyticsEvent(
            "omsdk-adSession-start",
            "OMSDK",
            AnalyticsCollector.Level.INFO,
            emptyMap()
        )
        AdRuntime.instance.analytics?.log(event)
    }

    private fun sendAdLoadedEvent() {
        val event = AnalyticsEvent(
            "omsdk-adLoaded-ok",
            "OMSDK",
            AnalyticsCollector.Level.INFO,
            emptyMap()
        )
        AdRuntime.instance.analytics?.log(event)
    }

    fun onStart(duration: Double, startVolume: Float) {
        scope.launch {
            Logger.d(
                TAG,
                "onStart(): Calling OMSDK audioEvents.start(duration=[${duration}] sec, volume=[${startVolume}])"
            )
            // The duration is narrowed from Double to Float for the media events call.
            mediaEvents?.start(duration.toFloat(), startVolume)
        }
    }

    fun onLoaded(duration: Double, autoPlay: Boolean) {
        scope.launch {
            // A skip delay shorter than the duration makes the media skippable; for example a
            // delay of 5 with a duration of 30 gives skippable properties, while a delay of 5 with
            // a duration of 5 gives non-skippable ones because 5 < 5 is false.
            val vastProperties =
                if (skipDelaySeconds < duration)
                    VastProperties.createVastPropertiesForSkippableMedia(skipDelaySeconds, autoPlay, Position.STANDALONE)
                else
                    VastProperties.createVastPropertiesForNonSkippableMedia(autoPlay, Position.STANDALONE)

            Logger.d(
                TAG,
                "onLoaded(): Calling OMSDK adEvents.loaded() with vastProperties: ${vastProperties}"
            )
            // The success event is logged only after loaded is forwarded; without adEvents an
            // error event with the missing-ad-events code is logged instead.
            adEvents?.let {
                it.loaded(vastProperties)
                sendAdLoadedEvent()
            } ?: run {
                val names: MutableMap<String, String> = LinkedHashMap()
                names["error"] = SDKError.SDKErrorCode.MISSING_OMID_AD_EVENTS.rawValue.toString()
                val event = AnalyticsEvent(
                    "omsdk-adLoaded-error",
                    "OMSDK",
                    AnalyticsCollector.Level.ERROR,
                    names
                )
                AdRuntime.instance.analytics?.log(event)
            }
        }
    }

    fun onVolumeChange(newVolume: Float) {
        scope.launch {
            handleVolumeChange(newVolume)
        }
    }

    fun onInteraction(interactionType: InteractionType) {
        scope.launch {
            trackInteraction(interactionType)
        }
    }

    fun onError(msg: String) {
        scope.launch {
            // Only a VIDEO creative reports a VIDEO error; every other creative type reports
            // GENERIC.
            val errorType = if (creativeType == CreativeType.VIDEO) ErrorType.VIDEO else ErrorType.GENERIC
            Logger.e(
                TAG,
                "onError(): Calling OMSDK adSession?.error() : ${msg}"
            )
            adSession?.error(errorType, msg)
        }
    }

    fun onComplete() {
        scope.launch {
            Logger.d(
                TAG,
                "onComplete(): Calling OMSDK mediaEvents.complete()"
            )
            mediaEvents?.complete()
        }
    }

    fun onFirstQuartile() {
        scope.launch {
            Logger.d(
                TAG,
                "onFirstQuartile(): Calling OMSDK mediaEvents.firstQuartile()"
            )
            mediaEvents?.firstQuartile()
        }
    }

    fun onImpression() {
        scope.launch {
            // Checked inside the coroutine, so a shutdown launched earlier has already set
            // isFinished by the time this runs.
            if (!isFinished && !impressionSent) {
                Logger.d(
                    TAG,
                    "onImpression(): Calling OMSDK adEvents.impressionOccurred()"
                )
                adEvents?.impressionOccurred()
                // Set even when adEvents is null, so a later call is still reported as a
                // duplicate.
                impressionSent = true
                val names: Map<String, String> = LinkedHashMap()
                val event = AnalyticsEvent(
                    "omsdk-impression-ok",
                    "OMSDK",
                    AnalyticsCollector.Level.INFO,
                    names
                )
                AdRuntime.instance.analytics?.log(event)
            } else {
                val names: MutableMap<String, String> = LinkedHashMap()
                names["error"] = SDKError.SDKErrorCode.AD_SESSION_FINISHED_OR_IMPRESSION_ALREADY_SENT.rawValue.toString()
                val event = AnalyticsEvent(
                    "omsdk-impression-error",
                    "OMSDK",
                    AnalyticsCollector.Level.ERROR,
                    names
                )
                AdRuntime.instance.analytics?.log(event)
                Logger.w(
                    TAG,
                    "onImpression(): SESSION FINISHED or Impression event already sent (NOT calling OMSDK impression event)"
                )
            }
        }
    }

    fun onMidpoint() {
        scope.launch {
            Logger.d(
                TAG,
                "onMidpoint(): Calling OMSDK mediaEvents.midPoint()"
            )
            mediaEvents?.midpoint()
        }
    }

    fun onPause() {
        scope.launch {
            Logger.d(
                TAG,
                "onPause(): Calling OMSDK mediaEvents.pause()"
            )
            mediaEvents?.pause()
        }
    }

    fun onResume() {
        scope.launch {
            Logger.d(
                TAG,
                "onResume(): Calling OMSDK mediaEvents.resume()"
            )
            mediaEvents?.resume()
        }
    }

    fun onSkip() {
        scope.launch {
            // Skips arriving while pending or after shutdown are dropped without logging.
            if (isActive) {
                Logger.d(
                    TAG,
                    "onSkip(): Calling OMSDK mediaEvents.skipped()"
                )
                mediaEvents?.skipped()
            }
        }
    }

    fun onThirdQuartile() {
        scope.launch {
            Logger.d(
                TAG,
                "onThirdQuartile(): Calling OMSDK mediaEvents.thirdQuartile()"
            )
            mediaEvents?.thirdQuartile()
        }
    }

    /**
     * Within the coroutine the finish event is logged and the session finished, then isFinished is
     * set, then media events are released. Any coroutines launched before this one still run
     * against an unfinished tracker.
     */
    fun shutdown() {
        scope.launch {
            Logger.w(
                TAG,
                "shutdown(): Calling OMSDK adSession.finish()"
            )
            adSession?.also {
                sendSessionFinishEvent()
                it.finish()
            }
            // Set whether or not a session exists, so impressions, skips and interactions are
            // refused from here on.
            isFinished = true
            mediaEvents?.release()
        }
    }

    private fun handleVolumeChange(newVolume: Float) {
        Logger.d(
            TAG,
            "handleVolumeChange() Calling OMSDK audioEvents.volumeChange(newVolume = [${newVolume}])"
        )
        mediaEvents?.volumeChange(newVolume)
    }

    /**
     * Called from a coroutine on scope or from startTracking, so it does not launch again.
     */
    private fun trackInteraction(interactionType: InteractionType) {
        when {
            // While pending, the interaction is queued for replay by startTracking.
            isPending -> {
                pendingStates.add(interactionType)
            }
            isActive -> {
                mediaEvents?.adUserInteraction(interactionType)
            }
            else -> {
                Logger.w(
                    TAG,
                    "Dropping InteractionType: ${interactionType} as the ad session is finished"
                )
            }
        }
    }

    companion object {
        private const val TAG = "OmsdkTracker"
    }

}
