/*
 * Tracks a run of ads played one after another on a single AdPlayer, keeping parallel per-ad lists
 * (ads, states, played flags, durations, autoplay flags) that share the index currentIndex.
 * attachPlayer resets all per-ad lists and starts a PlaybackTimer. addAd closes any unfinished ad,
 * appends the new one and steps it through Initialized, PreparingForPlay, ReadyForPlay and
 * DidStartPlaying, then fires impressions. Player callbacks run on the main thread, move the
 * current ad's state, pause or resume the timer and notify listeners, while timer ticks become
 * progress positions through AdProgressTracker. detachPlayer closes the current ad, clears state
 * and emits AllAdsCompleted.
 */
package com.obleno.obfuscated.playback

import android.content.pm.PackageManager
import android.os.SystemClock
import com.ad.core.AdRuntime
import com.ad.core.adBaseManager.AdBaseManagerAdapter
import com.ad.core.adBaseManager.AdBaseManagerListener
import com.ad.core.adBaseManager.AdEvent
import com.ad.core.adBaseManager.AdEvent.ExtraAdDataKeys
import com.ad.core.adBaseManager.AdEvent.Type
import com.ad.core.adBaseManager.AdFormat
import com.ad.core.adBaseManager.AdPlayer
import com.ad.core.adBaseManager.internal.AdEventFirer
import com.ad.core.adBaseManager.internal.AdEventImpl
import com.ad.core.adBaseManager.internal.AdProgressTracker
import com.ad.core.adBaseManager.internal.PlaybackTimer
import com.ad.core.adFetcher.model.Tracking
import com.ad.core.analytics.AnalyticsCollector
import com.ad.core.analytics.AnalyticsCustomData
import com.ad.core.analytics.AnalyticsEvent
import com.ad.core.analytics.AnalyticsLifecycle
import com.ad.core.macro.MacroContext
import com.ad.core.macro.PlayerCapabilities
import com.ad.core.macro.PlayerState
import com.ad.core.macro.ServerSideInfo
import com.ad.core.macro.VASTErrorCode
import com.ad.core.palSdk.PalNonceHandlerInterface
import com.ad.core.utils.phone.MainThreadRunner
import com.ad.core.utils.phone.SDKError
import com.obleno.obfuscated.ad.AdBaseManagerForModules
import com.obleno.obfuscated.ad.AdEventListener
import com.obleno.obfuscated.ad.AdInfo
import com.obleno.obfuscated.ad.AdStatus
import com.obleno.obfuscated.ad.millisToSeconds
import com.obleno.obfuscated.event.ModuleEventImpl
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.lang.ref.WeakReference
import kotlin.math.abs

/**
 * Acts as both the player's listener and the timer's listener; attachPlayer registers it with
 * each.
 */
class AdPlaybackManager : AdBaseManagerForModules, AdPlayer.Listener, PlaybackTimer.TimeListener {

    /**
     * Held weakly, so this manager never keeps the adapter alive.
     */
    override var adapterRef: WeakReference<AdBaseManagerAdapter>? = null
        private set
    private var listenerRef: WeakReference<AdBaseManagerListener>? = null
    /**
     * WeakReference compares by identity, so adding the same listener twice stores two entries and
     * it receives every event twice; entries whose target is collected stay in the set and are
     * skipped.
     */
    private val listeners = HashSet<WeakReference<AdEventListener>>()

    private var player: AdPlayer? = null
    private var playerAttached = false
    private var timer: PlaybackTimer? = null

    /**
     * allAds, states, playedFlags, durations and autoPlayFlags grow together in addAd, so index i
     * in each refers to the same ad.
     */
    val allAds = mutableListOf<AdInfo>()
    /**
     * Immutable copy rebuilt by addNormalAd; callers of ads hold a list that later additions do
     * not change.
     */
    private var adsSnapshot: List<AdInfo> = allAds.toList()
    val states = mutableListOf<Type.State>()
    /**
     * True once the ad reached DidStartPlaying; decides DidSkip versus NotUsed in skipAd and
     * whether finishCurrentAd emits DidFinishPlaying.
     */
    private val playedFlags = mutableListOf<Boolean>()
    /**
     * Null means the caller gave no duration; addAd fills it from the player when the ad starts.
     */
    private val durations = mutableListOf<Double?>()
    private val autoPlayFlags = mutableListOf<Boolean>()
    /**
     * Kept by ad id so HTML set before the ad arrives is applied when addAd sees the same id.
     */
    private val htmlByAdId = mutableMapOf<String, String>()
    /**
     * -1 when no ad is active; otherwise the index of the most recently added ad.
     */
    var currentIndex = -1
        private set
    /**
     * Counts ads added since the last attach or detach and feeds the macro context.
     */
    private var adCount = 0
    /**
     * Null until the first addAd; afterwards MUTE and UNMUTE tracking fire only when this flag
     * actually flips.
     */
    private var muted: Boolean? = null

    private val eventFirer = AdEventFirer()

    private val positionTracker = AdProgressTracker()

    private var sessionId: Int? = null
    private var analyticsData: AnalyticsLifecycle? = null
    private var macroSnapshot: MacroContext? = null

    fun getSessionId(): Int? = sessionId
    override var videoId: Int? = null
    fun setSessionId(id: Int?) { sessionId = id }
    override val analyticsLifecycle: AnalyticsLifecycle? get() = analyticsData
    fun setAnalyticsData(data: AnalyticsLifecycle?) { analyticsData = data }
    /**
     * Replaces the lifecycle with one carrying the new custom data, keeping the existing
     * lifecycleId when one is present.
     */
    override var analyticsCustomData: AnalyticsCustomData?
        get() = analyticsData?.customData
        set(data) {
            val current = analyticsData
            analyticsData = if (current != null) AnalyticsLifecycle(data, current.lifecycleId) else AnalyticsLifecycle(data)
        }
    override val macroContext: MacroContext? get() = macroSnapshot
    fun setMacroSnapshot(data: MacroContext?) { macroSnapshot = data }
    override val palNonceHandler: PalNonceHandlerInterface? = null

    /**
     * Reads 0.0 while no player is attached.
     */
    override val currentTime: Double
        get() {
            return player?.currentTime ?: 0.0
        }

    override val adPlayer: AdPlayer? get() = player

    /**
     * Progress is currentTime divided by duration; within 0.3 s of the end it is forced to 1.0 so
     * end positions still fire, e.g. 29.8 of 30 gives 1.0 while 15 of 30 gives 0.5. Returns early
     * with no ad or an unknown (zero) duration.
     */
    override fun onTimeAdvanced(currentTime: Double) {
        val index = currentIndex
        if (index == -1) return
        val totalDuration = getCurrentDuration()
        if (totalDuration <= 0) return
        val progress = currentTime / totalDuration
        // A null result means no new position was crossed since the last tick.
        val crossed = positionTracker.collectReachedPositions(
            if (abs(currentTime - totalDuration) < 0.3) 1.0 else progress
        )
        if (crossed != null) {
            dispatchPositions(crossed)
        }
    }

    override fun setAdapter(adapter: AdBaseManagerAdapter) {
        adapterRef = WeakReference(adapter)
    }

    override fun setListener(listener: AdBaseManagerListener) {
        listenerRef = WeakReference(listener)
    }

    fun addListener(listener: AdEventListener) {
        listeners.add(WeakReference(listener))
    }

    /**
     * Applies the HTML to the first ad already added with this id and emits AdUpdated; if no such
     * ad exists yet, addAd applies it later.
     */
    fun setAdHtml(adId: String, htmlData: String) {
        htmlByAdId[adId] = htmlData
        val existing = allAds.firstOrNull { it.id == adId }
        if (existing != null) {
            existing.setPlaybackUrl(htmlData)
            dispatchEvent(AdEventImpl(Type.State.AdUpdated, existing, null))
        }
    }

    /**
     * Only announces the ad; it is not added to any per-ad list here.
     */
    fun onAdAdded(adData: AdInfo) {
        dispatchEvent(
            ModuleEventImpl(
                type = Type.Other.AdAdded,
                adBaseManager = this,
                ad = adData,
            )
        )
    }

    /**
     * An ad that began playing becomes DidSkip, one that never started becomes NotUsed; the timer
     * position is committed before listeners and state tracking are notified.
     */
    override fun skipAd() {
        val index = currentIndex
        if (index == -1) return
        val next = if (playedFlags[index]) {
            Type.State.DidSkip
        } else {
            Type.State.NotUsed
        }
        states[index] = next
        timer?.currentPosition()
        timer?.commitPosition()
        timer?.currentPosition()
        notifyCurrentState()
    }

    /**
     * Unregisters from any previous player before replacing it, so callbacks from the old player
     * stop reaching this manager.
     */
    fun attachPlayer(adPlayer: AdPlayer) {
        if (playerAttached) {
            player?.removeListener(this)
            playerAttached = false
        }
        player = adPlayer
        currentIndex = -1
        adCount = 0
        allAds.clear()
        states.clear()
        playedFlags.clear()
        durations.clear()
        autoPlayFlags.clear()
        htmlByAdId.clear()
        // A fresh timer per player, reporting ticks back to onTimeAdvanced.
        timer = PlaybackTimer(adPlayer).apply { setListener(this@AdPlaybackManager) }
        eventFirer.clear()
        positionTracker.reset()
        // Emitted before registering as player listener and starting the timer, so it precedes any
        // playback callback.
        dispatchEvent(AdEventImpl(type = Type.State.FirstAdWillInitialize, ad = null))
        player?.addListener(this)
        playerAttached = true
        timer?.start()
    }

    fun detachPlayer() {
        val index = currentIndex
        // Runs before currentIndex is reset because finishCurrentAd needs the index to emit
        // DidFinishPlaying and Completed for that ad.
        if (index != -1 && states[index] != Type.State.Completed) {
            finishCurrentAd()
        }
        currentIndex = -1
        adCount = 0
        states.clear()
        playedFlags.clear()
        durations.clear()
        autoPlayFlags.clear()
        htmlByAdId.clear()

        timer?.stop()
        eventFirer.clear()
        positionTracker.reset()

        player?.removeListener(this)
        playerAttached = false
        player = null
        dispatchEvent(AdEventImpl(type = Type.State.AllAdsCompleted, ad = null))
    }

    /**
     * While an ad is current and not Completed, the player time is the ad playhead and the media
     * playhead is null; otherwise content and media playhead both take the player time.
     */
    fun buildMacroContext(): MacroContext {
        val contentPlayhead = player?.currentTime
        var mediaPlayhead = player?.currentTime
        var adPlayhead: Double? = null
        val index = currentIndex
        if (index != -1 && states[index] != Type.State.Completed) {
            adPlayhead = player?.currentTime
            mediaPlayhead = null
        }
        val assetUri = if (currentIndex != -1) allAds[currentIndex].mediaUrlString else null
        val adServingId = if (currentIndex != -1) allAds[currentIndex].ad?.inLine?.adServingId else null
        // Capabilities, player state and ad type come from the ad player whenever currentIndex is
        // set, even for a Completed ad, and from the integrator's content player when it is -1.
        val capabilities: List<PlayerCapabilities>? = if (currentIndex != -1) {
            player?.playerCapabilities
        } else {
            AdRuntime.instance.integratorContext?.contentPlayer?.playerCapabilities
        }
        val playerStates: List<PlayerState>? = if (currentIndex != -1) {
            player?.playerState
        } else {
            AdRuntime.instance.integratorContext?.contentPlayer?.playerState
        }
        val adType = if (currentIndex != -1) {
            allAds[currentIndex].adType
        } else {
            AdRuntime.instance.integratorContext?.adType
        }
        val currentPlayer = player
        // Builds "playerName/playerVersion package/appVersion"; with no player the whole value is
        // "unknown", and a missing package or failed version lookup leaves that part as "unknown".
        var appVersion = "unknown"
        val clientUserAgent = if (currentPlayer == null) {
            "unknown"
        } else {
            val runtime = AdRuntime.instance
            val packageName = runtime.appContext?.packageName ?: "unknown"
            runtime.appContext?.let { context ->
                val versionName = try {
                    context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_META_DATA).versionName
                } catch (e: Exception) {
                    null
                }
                if (versionName != null) {
                    appVersion = versionName
                }
            }
            "${currentPlayer.name}/${currentPlayer.version} $packageName/$appVersion"
        }
        val current = MacroContext(
            contentPlayHead = contentPlayhead,
            mediaPlayHead = mediaPlayhead,
            adCount = adCount,
            adType = adType,
            clientUA = clientUserAgent,
            serverSide = ServerSideInfo.SERVER_ON_BEHALF_OF_A_CLIENT,
            playerCapabilities = capabilities,
            playerState = playerStates,
            adPlayHead = adPlayhead,
            assetUri = assetUri,
            adServingId = adServingId,
        )
        // Deep copy of the stored snapshot through Java serialization
        val copy = macroSnapshot?.let { snapshot ->
            ByteArrayOutputStream().use { bytes ->
                ObjectOutputStream(bytes).use { it.writeObject(snapshot) }
                // Reading the bytes back yields a new object graph, so changes to the copy leave
                // macroSnapshot untouched.
                ByteArrayInputStream(bytes.toByteArray()).use { input ->
                    ObjectInputStream(input).use { it.readObject() as? Serializable }
                }
            }
        } as MacroContext? ?: MacroContext()
        // Current playback values are merged into the copy of the stored snapshot, or into an
        // empty context when no snapshot is set.
        copy.merge(current)
        return copy
    }

    /**
     * Assumes currentIndex is the last index of the per-ad lists, so the increment below points at
     * the entry appended here.
     */
    fun addAd(ad: AdInfo, adDuration: Double?, requestUptime: Long?, autoPlay: Boolean) {
        // Closes the previous ad first, so its DidFinishPlaying and Completed are dispatched
        // before the new ad's Initialized.
        if (currentIndex != -1 && states[currentIndex] != Type.State.Completed) {
            finishCurrentAd()
        }
        ad.id?.let { id ->
            htmlByAdId[id]?.let { html ->
                ad.setPlaybackUrl(html)
            }
        }
        // Only NORMAL-format ads enter the public ads list; allAds keeps every ad.
        addNormalAd(ad)
        allAds.add(ad)
        currentIndex++
        muted = player?.volume == 0f
        // Each delay below is uptime since requestUptime, e.g. request at 1000 ms and now 1250 ms
        // gives 250; without requestUptime it is 0.
        adCount++
        states.add(Type.State.Initialized)
        playedFlags.add(false)
        durations.add(adDuration)
        autoPlayFlags.add(autoPlay)
        dispatchEvent(
            AdEventImpl(
                type = states[currentIndex],
                ad = allAds[currentIndex],
                extraAdData = mapOf(ExtraAdDataKeys.EVENT_DELAY_KEY.rawValue to (requestUptime?.let { SystemClock.uptimeMillis() - it } ?: 0L)),
            )
        )
        // Timer, firer and tracker restart for each ad so positions and tracking are counted per
        // ad.
        timer?.reset()
        eventFirer.clear()
        positionTracker.reset()
        states[currentIndex] = Type.State.PreparingForPlay
        dispatchEvent(
            AdEventImpl(
                type = states[currentIndex],
                ad = allAds[currentIndex],
                extraAdData = mapOf(ExtraAdDataKeys.EVENT_DELAY_KEY.rawValue to (requestUptime?.let { SystemClock.uptimeMillis() - it } ?: 0L)),
            )
        )
        val prepareTime = requestUptime?.let { SystemClock.uptimeMillis() - it } ?: 0L
        states[currentIndex] = Type.State.ReadyForPlay
        dispatchEvent(
            AdEventImpl(
                type = states[currentIndex],
                ad = allAds[currentIndex],
                extraAdData = mapOf(ExtraAdDataKeys.EVENT_DELAY_KEY.rawValue to prepareTime),
            )
        )
        // Emits every position up to Loaded before the ad is marked as started.
        positionTracker.collectPositionsUpTo(Type.Position.Loaded)?.let { positions: List<Type.Position> ->
            dispatchPositions(positions)
        }
        states[currentIndex] = Type.State.DidStartPlaying
        playedFlags[currentIndex] = true

        // Falls back to the player's duration and stores it, so later getCurrentDuration calls use
        // it too.
        val duration = durations[currentIndex] ?: player?.duration
        if (durations[currentIndex] == null) {
            durations[currentIndex] = duration
        }
        // Needs the duration resolved above; a zero duration leaves tracking positions measured
        // against 0.
        positionTracker.addTrackingPositions(allAds[currentIndex], getCurrentDuration())
        var playDelayForEvent: Long? = null
        if (requestUptime != null) {
            playDelayForEvent = (SystemClock.uptimeMillis() - requestUptime)
        }
        // Anchors the timer with the start delay converted from milliseconds to seconds.
        timer?.anchorTiming((playDelayForEvent ?: 0L).millisToSeconds())
        dispatchEvent(
            AdEventImpl(
                type = states[currentIndex],
                ad = allAds[currentIndex],
                extraAdData = mapOf(ExtraAdDataKeys.EVENT_DELAY_KEY.rawValue to (playDelayForEvent ?: 0L)),
            )
        )
        timer?.currentPosition()
        // Impressions fire only after DidStartPlaying has been dispatched.
        eventFirer.fireImpressions(this, allAds[currentIndex], autoPlayFlags[currentIndex])
    }

    /**
     * Play needs no state change; resumes arrive through onResume.
     */
    override fun onPlay() {
    }

    /**
     * Runs blocking on the main thread so the per-ad lists are changed on one thread; ignored when
     * detached or no ad is current.
     */
    override fun onPause() {
        MainThreadRunner.runBlockingOnMain {
            if (playerAttached && currentIndex != -1) {
                states[currentIndex] = Type.State.DidPausePlaying
                timer?.currentPosition()
                timer?.pause()
                timer?.currentPosition()
                notifyCurrentState()
            }
        }
    }

    /**
     * The timer resumes before listeners learn of the resume, so tracking sees a running clock.
     */
    override fun onResume() {
        MainThreadRunner.runBlockingOnMain {
            if (playerAttached && currentIndex != -1) {
                states[currentIndex] = Type.State.DidResumePlaying
                timer?.resume()
                notifyCurrentState()
                timer?.currentPosition()
            }
        }
    }

    /**
     * Player end closes the current ad; finishCurrentAd itself ignores the call when no ad is
     * current.
     */
    override fun onEnded() {
        MainThreadRunner.runBlockingOnMain {
            if (playerAttached) finishCurrentAd()
        }
    }

    override fun onError(error: String) {
        MainThreadRunner.runBlockingOnMain {
            if (playerAttached) handleError(error, null)
        }
    }

    /**
     * The message is the given text, else the error code's description, else "Unknown error";
     * analytics are logged even with no current ad, but error URLs and listeners are reached only
     * when an ad is current.
     */
    private fun handleError(message: String?, type: VASTErrorCode?) {
        val errorMessage = message ?: type?.errorDescription() ?: "Unknown error"
        trackError(allAds.getOrNull(currentIndex), errorMessage, type)
        val index = currentIndex
        if (index != -1) {
            val ad = allAds[index]
            eventFirer.fireErrorUrls(this, ad, type, autoPlayFlags[currentIndex])
            val err = Error(errorMessage)
            listenerRef?.get()?.onEventErrorReceived(this, ad, err)
            for (ref in listeners) {
                ref.get()?.onEventErrorReceived(this, ad, err)
            }
        }
    }

    /**
     * The message is cut to 200 characters, and vastError defaults to GENERAL_LINEAR_ERROR when no
     * code is given.
     */
    private fun trackError(ad: AdInfo?, message: String, type: VASTErrorCode?) {
        val errorParams = mutableMapOf<String, Any>()
        errorParams.putAll(AnalyticsEvent.buildParams(this, ad, null))
        errorParams["error"] = SDKError.SDKErrorCode.PLAYBACK_ERROR.rawValue.toString()
        errorParams["errorMessage"] = message.take(200)
        errorParams["vastError"] = (type ?: VASTErrorCode.GENERAL_LINEAR_ERROR).toInt().toString()
        val event = AnalyticsEvent(
            id = "ad-manager-error",
            category = "ADREN",
            level = AnalyticsCollector.Level.ERROR,
            params = errorParams,
            customParams = analyticsData?.customData?.params?.toMap(),
        )
        AdRuntime.instance.analytics?.log(event)
    }

    /**
     * Calls the interface's default handling before this class's own on the main thread.
     */
    override fun onVolumeChanged(volume: Float) {
        MainThreadRunner.runBlockingOnMain {
            super.onVolumeChanged(volume)
            handleVolumeChange(volume)
        }
    }

    /**
     * VolumeChanged is always dispatched, even with no ad; tracking fires only on a transition,
     * e.g. muted true then volume 0.5 fires UNMUTE, and a further 0.7 fires nothing.
     */
    private fun handleVolumeChange(volume: Float) {
        val isAutoPlay = autoPlayFlags.getOrNull(currentIndex) ?: false
        var currentAd: AdInfo? = null
        if (currentIndex != -1) currentAd = allAds[currentIndex]
        dispatchEvent(
            ModuleEventImpl(
                type = Type.Other.VolumeChanged,
                adBaseManager = this,
                ad = currentAd,
                extraAdData = mapOf(ExtraAdDataKeys.EVENT_VOLUME_KEY.rawValue to volume),
            )
        )
        if (currentAd != null) {
            if (muted == true && volume > 0f) {
                muted = false
                getCurrentDuration()
                eventFirer.fireTrackingEvents(this, currentAd, Tracking.EventType.UNMUTE, Tracking.MetricType.LINEAR_AD_METRIC, isAutoPlay)
            } else if (muted == false && volume == 0f) {
                muted = true
                getCurrentDuration()
                eventFirer.fireTrackingEvents(this, currentAd, Tracking.EventType.MUTE, Tracking.MetricType.LINEAR_AD_METRIC, isAutoPlay)
            }
        }
    }

    /**
     * The event is dispatched before the timer pauses, so the buffering start is reported at the
     * last running position.
     */
    override fun onBuffering() {
        MainThreadRunner.runBlockingOnMain {
            if (playerAttached && currentIndex != -1) {
                states[currentIndex] = Type.State.WillStartBuffering
                timer?.currentPosition()
                dispatchEvent(AdEventImpl(type = states[currentIndex], ad = allAds[currentIndex]))
                timer?.pause()
            }
        }
    }

    /**
     * The timer resumes before dispatch, mirroring onBuffering.
     */
    override fun onBufferingFinished() {
        MainThreadRunner.runBlockingOnMain {
            if (playerAttached && currentIndex != -1) {
                states[currentIndex] = Type.State.DidFinishBuffering
                timer?.resume()
                dispatchEvent(AdEventImpl(type = states[currentIndex], ad = allAds[currentIndex]))
                timer?.currentPosition()
            }
        }
    }

    /**
     * Loading only pauses the timer; unlike buffering it changes no state and sends no event.
     */
    override fun onLoading(index: Int?) {
        MainThreadRunner.runBlockingOnMain {
            if (playerAttached && currentIndex != -1) {
                timer?.pause()
            }
        }
    }

    override fun onLoadingFinished(index: Int?) {
        MainThreadRunner.runBlockingOnMain {
            if (playerAttached && currentIndex != -1) {
                timer?.resume()
            }
        }
    }

    /**
     * Deliberately does nothing.
     */
    override fun onSeekToTrackEnd(currentTrackIndex: Int) { }

    override val ads: List<AdInfo> get() = adsSnapshot

    override val adEventFirer: AdEventFirer get() = eventFirer

    /**
     * Prefers the stored duration, then the ad's own, then 0.0, which makes onTimeAdvanced skip
     * the tick.
     */
    private fun getCurrentDuration(): Double {
        if (currentIndex == -1) return 0.0
        return durations[currentIndex] ?: allAds[currentIndex].duration ?: 0.0
    }

    /**
     * Requires currentIndex to be set; every caller checks it first.
     */
    private fun notifyCurrentState() {
        val state = states[currentIndex]
        val isAutoPlay = autoPlayFlags[currentIndex]
        val ad = allAds[currentIndex]
        getCurrentDuration()
        dispatchEvent(AdEventImpl(type = state, ad = ad))
        eventFirer.fireStateEvents(this, ad, state, isAutoPlay)
    }

    /**
     * Rebuilds the snapshot rather than mutating it, keeping lists already returned by ads
     * unchanged.
     */
    private fun addNormalAd(ad: AdInfo) {
        if (ad.adFormat == AdFormat.NORMAL) {
            adsSnapshot = adsSnapshot.toMutableList().apply { add(ad) }.toList()
        }
    }

    /**
     * For each position in list order, one listener event is dispatched and then progress tracking
     * fires for the current ad.
     */
    private fun dispatchPositions(positions: List<Type.Position>) {
        positions.forEach { position: Type.Position ->
            dispatchEvent(AdEventImpl(type = position, ad = allAds[currentIndex]))
            eventFirer.fireProgressEvents(
                this, allAds[currentIndex], getCurrentDuration(), position, autoPlayFlags[currentIndex]
            )
        }
    }

    /**
     * Ignores the call when currentIndex is outside allAds; DidStartPlaying also marks the ad as
     * played.
     */
    private fun updateState(state: Type.State) {
        if (currentIndex < 0 || currentIndex > allAds.size - 1) return
        states[currentIndex] = state
        if (state == Type.State.DidStartPlaying) {
            playedFlags[currentIndex] = true
        }
        dispatchEvent(AdEventImpl(type = state, ad = allAds[currentIndex]))
    }

    /**
     * The single AdBaseManagerListener is called first, then the weak listeners in HashSet
     * iteration order, which has no defined sequence.
     */
    private fun dispatchEvent(event: AdEvent) {
        listenerRef?.get()?.onEventReceived(this, event)
        for (ref in listeners) {
            ref.get()?.onEventReceived(this, event)
        }
    }

    /**
     * Only the weakly held AdEventListener set receives status changes.
     */
    private fun notifyStatusChanged(status: AdStatus) {
        for (ref in listeners) {
            ref.get()?.onModuleEvent(this, status)
        }
    }

    /**
     * The media file's ad starts at once as autoplay with no request time, so every reported delay
     * is 0.
     */
    override fun playMediaFile(ad: AdInfo) {
        // the stream keeps playing: the media file's ad is tracked as the next ad of the break
        addAd(ad, ad.duration, null, true)
    }

    /**
     * DidFinishPlaying is emitted only for an ad that started; Completed is always emitted, both
     * through updateState.
     */
    private fun finishCurrentAd() {
        if (currentIndex == -1) return
        timer?.currentPosition()
        timer?.commitPosition()
        timer?.currentPosition()
        if (playedFlags[currentIndex]) {
            updateState(Type.State.DidFinishPlaying)
        }
        updateState(Type.State.Completed)
    }
}
