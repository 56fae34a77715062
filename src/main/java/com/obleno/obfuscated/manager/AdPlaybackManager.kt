package com.obleno.obfuscated.manager

import com.ad.core.AdRuntime
import com.ad.core.adBaseManager.AdBaseManagerAdapter
import com.ad.core.adBaseManager.AdBaseManagerListener
import com.ad.core.adBaseManager.AdEvent
import com.ad.core.adBaseManager.AdEvent.ExtraAdDataKeys
import com.ad.core.adBaseManager.AdEvent.Type
import com.ad.core.adBaseManager.AdPlayer
import com.ad.core.adBaseManager.internal.AdEventFirer
import com.ad.core.adBaseManager.internal.AdEventImpl
import com.ad.core.adBaseManager.internal.AdProgressTracker
import com.ad.core.adBaseManager.internal.InternalAdPlayer
import com.ad.core.adBaseManager.internal.PlaybackTimer
import com.ad.core.adFetcher.model.Tracking
import com.ad.core.adManager.AdManager
import com.ad.core.adManager.AdManagerListener
import com.ad.core.adManager.AdManagerSettings
import com.ad.core.analytics.AnalyticsCollector
import com.ad.core.analytics.AnalyticsCustomData
import com.ad.core.analytics.AnalyticsEvent
import com.ad.core.analytics.AnalyticsLifecycle
import com.ad.core.cache.CachePolicy
import com.ad.core.macro.MacroContext
import com.ad.core.macro.ServerSideInfo
import com.ad.core.macro.VASTErrorCode
import com.ad.core.palSdk.PalNonceHandlerInterface
import com.ad.core.utils.phone.MainThreadRunner
import com.ad.core.utils.phone.SDKError
import com.obleno.obfuscated.ad.AdBaseManagerForModules
import com.obleno.obfuscated.ad.AdEventListener
import com.obleno.obfuscated.ad.AdInfo
import com.obleno.obfuscated.ad.ModuleListenerRegistry
import com.obleno.obfuscated.event.ModuleEventImpl
import java.lang.ref.WeakReference
import kotlin.math.abs

/**
 * The [AdManager] of a client-side ad request: plays its ads one after the other on the settings' [AdPlayer]
 * (else an [InternalAdPlayer]), sends the ad events to its listeners and fires the ads' tracking pixels.
 */
class AdPlaybackManager(ads: List<AdInfo>, private var lifecycle: AnalyticsLifecycle) : AdManager, AdBaseManagerForModules, AdPlayer.Listener,
    PlaybackTimer.TimeListener {

    override var adManagerSettings: AdManagerSettings = AdManagerSettings.Builder().build()
    override val ads: List<AdInfo> = ads.toList()

    // the ads in play order, media files inserted by playMediaFile included
    private val playlist = ads.toMutableList()
    private var listener: AdManagerListener? = null
    private val listeners = HashSet<WeakReference<AdEventListener>>()

    override var adapterRef: WeakReference<AdBaseManagerAdapter>? = null
        private set
    override val adEventFirer = AdEventFirer()
    private val progressTracker = AdProgressTracker()
    override val analyticsLifecycle: AnalyticsLifecycle? get() = lifecycle
    override var analyticsCustomData: AnalyticsCustomData?
        get() = lifecycle.customData
        set(data) {
            lifecycle = AnalyticsLifecycle(data, lifecycle.lifecycleId)
        }

    /** The ad request's macros, under the manager's own. */
    override var macroContext: MacroContext? = null
        internal set
    override val palNonceHandler: PalNonceHandlerInterface? = null
    override var videoId: Int? = null
        private set

    private var player: AdPlayer? = null
    override val adPlayer: AdPlayer? get() = player
    private var timer: PlaybackTimer? = null
    private var prepared = false
    private var finished = false
    private var currentIndex = -1
    private var started = false
    private var ended = false
    private var muted: Boolean? = null

    init {
        ModuleListenerRegistry.attachAdManager(this)
    }

    override val currentTime: Double get() = player?.currentTime ?: 0.0

    private val currentAd: AdInfo? get() = playlist.getOrNull(currentIndex)

    private val enqueue: Boolean get() = adManagerSettings.enqueueEnabled

    override fun setAdapter(adapter: AdBaseManagerAdapter) {
        adapterRef = WeakReference(adapter)
    }

    override fun setListener(listener: AdManagerListener) {
        this.listener = listener
    }

    override fun setListener(listener: AdBaseManagerListener) {}

    fun addListener(listener: AdEventListener) {
        listeners.add(WeakReference(listener))
    }

    override fun prepare() {
        if (prepared) return
        prepared = true
        val settings = adManagerSettings
        val player = settings.adPlayerInstance ?: InternalAdPlayer()
        this.player = player
        player.enqueueEnabledHint = settings.enqueueEnabled
        player.cacheAssetsHint = CachePolicy.ASSETS in settings.cachePolicy
        player.addListener(this)
        videoId = settings.videoViewId
        playlist.forEach { it.assetQuality = settings.assetQuality }

        dispatch(AdEventImpl(Type.State.FirstAdWillInitialize, null))
        playlist.filter { it.mediaUrlString == null }.forEach { ad ->
            reportError(ad, VASTErrorCode.MEDIA_FILE_NOT_SUPPORTED.errorDescription(), VASTErrorCode.MEDIA_FILE_NOT_SUPPORTED)
            playlist.remove(ad)
        }
        playlist.forEachIndexed { index, ad ->
            dispatch(AdEventImpl(Type.State.Initialized, ad))
            if (enqueue) player.enqueue(ad.mediaUrlString!!, index)
        }
        if (!enqueue) playlist.firstOrNull()?.let { player.load(it.mediaUrlString!!) }
        dispatch(AdEventImpl(Type.State.PreparingForPlay, null))
        dispatch(AdEventImpl(Type.State.ReadyForPlay, null))
    }

    override fun play() {
        prepare()
        if (playlist.isEmpty()) {
            finishAll()
            return
        }
        player?.play()
    }

    override fun pause() {
        player?.pause()
    }

    override fun resume() {
        player?.play()
    }

    override fun skipAd() {
        val ad = currentAd ?: return
        val state = if (started) Type.State.DidSkip else Type.State.NotUsed
        dispatch(AdEventImpl(state, ad))
        adEventFirer.fireStateEvents(this, ad, state, true)
        endAd(skipped = true)
        ended = true
        if (enqueue) {
            player?.seekToTrackEnd()
        } else {
            next()
        }
    }

    override fun reset() {
        player?.reset()
        finishAll()
    }

    override fun playMediaFile(ad: AdInfo) {
        val url = ad.mediaUrlString ?: return reportError(ad, VASTErrorCode.MEDIA_FILE_NOT_SUPPORTED.errorDescription(), VASTErrorCode.MEDIA_FILE_NOT_SUPPORTED)
        val index = currentIndex + 1
        playlist.add(index, ad)
        if (enqueue) player?.enqueue(url, index)
    }

    private fun startAd() {
        val ad = currentAd ?: return
        val player = player ?: return
        started = true
        ended = false
        muted = player.volume == 0f
        progressTracker.reset()
        progressTracker.addTrackingPositions(ad, duration(ad))
        progressTracker.collectPositionsUpTo(Type.Position.Loaded)?.let { dispatchPositions(ad, it) }
        dispatch(AdEventImpl(Type.State.DidStartPlaying, ad))
        val timer = timer ?: PlaybackTimer(player).also {
            it.setListener(this)
            timer = it
        }
        timer.reset()
        timer.anchorTiming(0.0)
        timer.start()
        adEventFirer.fireImpressions(this, ad, true)
        timer.currentPosition()
    }

    // Ends the current ad: the positions it has not reached (unless skipped), then DidFinishPlaying and Completed
    private fun endAd(skipped: Boolean = false) {
        val ad = currentAd ?: return
        if (ended || !started) return
        ended = true
        timer?.commitPosition()
        if (!skipped) progressTracker.collectPositionsUpTo(Type.Position.Complete)?.let { dispatchPositions(ad, it) }
        dispatch(AdEventImpl(Type.State.DidFinishPlaying, ad))
        dispatch(AdEventImpl(Type.State.Completed, ad))
    }

    // Moves to the next ad when the player does not: loads and plays it
    private fun next() {
        currentIndex++
        started = false
        val ad = currentAd ?: return finishAll()
        player?.load(ad.mediaUrlString!!)
        player?.play()
    }

    private fun finishAll() {
        if (finished) return
        finished = true
        timer?.stop()
        player?.removeListener(this)
        dispatch(AdEventImpl(Type.State.AllAdsCompleted, null))
    }

    private fun duration(ad: AdInfo): Double = ad.duration ?: player?.duration ?: 0.0

    override fun onTimeAdvanced(position: Double) {
        val ad = currentAd ?: return
        if (!started || ended) return
        val duration = duration(ad)
        if (duration <= 0) return
        progressTracker.collectReachedPositions(if (abs(position - duration) < 0.3) 1.0 else position / duration)
            ?.let { dispatchPositions(ad, it) }
    }

    private fun dispatchPositions(ad: AdInfo, positions: List<Type.Position>) {
        positions.forEach { position ->
            dispatch(AdEventImpl(position, ad))
            adEventFirer.fireProgressEvents(this, ad, duration(ad), position, true)
        }
    }

    override fun onPlay() {
        MainThreadRunner.runBlockingOnMain {
            if (currentIndex == -1) currentIndex = 0
            if (!started) startAd()
        }
    }

    override fun onTrackChanged(newTrackIndex: Int) {
        MainThreadRunner.runBlockingOnMain {
            endAd()
            currentIndex = newTrackIndex
            started = false
            startAd()
        }
    }

    override fun onSeekToTrackEnd(currentTrackIndex: Int) {
        MainThreadRunner.runBlockingOnMain {
            if (currentTrackIndex >= playlist.size - 1) {
                finishAll()
            } else {
                // the player plays the next track; it starts on the player's onPlay
                currentIndex = currentTrackIndex + 1
                started = false
            }
        }
    }

    override fun onEnded() {
        MainThreadRunner.runBlockingOnMain {
            endAd()
            if (enqueue || currentIndex >= playlist.size - 1) finishAll() else next()
        }
    }

    override fun onPause() {
        MainThreadRunner.runBlockingOnMain {
            stateChanged(Type.State.DidPausePlaying)
            timer?.pause()
        }
    }

    override fun onResume() {
        MainThreadRunner.runBlockingOnMain {
            timer?.resume()
            stateChanged(Type.State.DidResumePlaying)
        }
    }

    override fun onBuffering() {
        MainThreadRunner.runBlockingOnMain {
            currentAd?.let { dispatch(AdEventImpl(Type.State.WillStartBuffering, it)) }
            timer?.pause()
        }
    }

    override fun onBufferingFinished() {
        MainThreadRunner.runBlockingOnMain {
            timer?.resume()
            currentAd?.let { dispatch(AdEventImpl(Type.State.DidFinishBuffering, it)) }
        }
    }

    override fun onLoading(index: Int?) {
        MainThreadRunner.runBlockingOnMain {
            timer?.pause()
        }
    }

    override fun onLoadingFinished(index: Int?) {
        MainThreadRunner.runBlockingOnMain {
            timer?.resume()
        }
    }

    override fun onError(error: String) {
        MainThreadRunner.runBlockingOnMain {
            // in enqueue mode the player drops a queued creative that fails to load, names it, and plays on
            val failed = playlist.firstOrNull { enqueue && (it != currentAd || !started) && error.contains(it.mediaUrlString!!) }
            val ad = failed ?: currentAd ?: playlist.firstOrNull() ?: return@runBlockingOnMain
            dispatch(AdEventImpl(Type.State.ErrorState, ad))
            reportError(ad, error, null)
            if (failed != null) {
                playlist.remove(failed)
                return@runBlockingOnMain
            }
            ended = true
            if (currentIndex == -1) currentIndex = 0
            next()
        }
    }

    override fun onVolumeChanged(volume: Float) {
        MainThreadRunner.runBlockingOnMain {
            val ad = currentAd
            dispatch(ModuleEventImpl(Type.Other.VolumeChanged, this@AdPlaybackManager, ad,
                mapOf(ExtraAdDataKeys.EVENT_VOLUME_KEY.rawValue to volume)))
            if (ad != null && started) {
                if (muted == true && volume > 0f) {
                    muted = false
                    adEventFirer.fireTrackingEvents(this@AdPlaybackManager, ad, Tracking.EventType.UNMUTE, Tracking.MetricType.LINEAR_AD_METRIC, true)
                } else if (muted == false && volume == 0f) {
                    muted = true
                    adEventFirer.fireTrackingEvents(this@AdPlaybackManager, ad, Tracking.EventType.MUTE, Tracking.MetricType.LINEAR_AD_METRIC, true)
                }
            }
        }
    }

    private fun stateChanged(state: Type.State) {
        val ad = currentAd ?: return
        if (!started || ended) return
        timer?.currentPosition()
        dispatch(AdEventImpl(state, ad))
        adEventFirer.fireStateEvents(this, ad, state, true)
    }

    // The error's analytics, the ad's VAST <Error> URLs, and the listeners
    private fun reportError(ad: AdInfo, message: String, code: VASTErrorCode?) {
        val params = mutableMapOf<String, Any>()
        params.putAll(AnalyticsEvent.buildParams(this, ad, null))
        params["error"] = SDKError.SDKErrorCode.PLAYBACK_ERROR.rawValue.toString()
        params["errorMessage"] = message.take(200)
        params["vastError"] = (code ?: VASTErrorCode.GENERAL_LINEAR_ERROR).toInt().toString()
        AdRuntime.analytics?.log(
            AnalyticsEvent("ad-manager-error", "ADREN", AnalyticsCollector.Level.ERROR, params, lifecycle.customData?.params?.toMap())
        )
        adEventFirer.fireErrorUrls(this, ad, code, true)
        val error = Error(message)
        listener?.onEventErrorReceived(this, ad, error)
        listeners.forEach { it.get()?.onEventErrorReceived(this, ad, error) }
    }

    private fun dispatch(event: AdEvent) {
        listener?.onEventReceived(this, event)
        listeners.forEach { it.get()?.onEventReceived(this, event) }
    }

    fun buildMacroContext(): MacroContext {
        val ad = currentAd
        val player = player
        val clientUA = player?.let {
            val context = AdRuntime.appContext
            val appVersion = try {
                context?.packageManager?.getPackageInfo(context.packageName, 0)?.versionName
            } catch (e: Exception) {
                null
            } ?: "unknown"
            "${it.name}/${it.version} ${context?.packageName ?: "unknown"}/$appVersion"
        } ?: "unknown"
        val current = MacroContext(
            adPlayHead = player?.currentTime,
            assetUri = ad?.mediaUrlString,
            adServingId = ad?.ad?.inLine?.adServingId,
            adType = ad?.adType,
            adCount = ads.size,
            playerCapabilities = player?.playerCapabilities,
            playerState = player?.playerState,
            clientUA = clientUA,
            serverSide = ServerSideInfo.CLIENT
        )
        return MacroContext().apply {
            macroContext?.let { merge(it) }
            merge(current)
        }
    }
}
