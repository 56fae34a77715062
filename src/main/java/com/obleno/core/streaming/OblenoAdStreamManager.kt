package com.obleno.core.streaming

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.ad.core.AdvertisingIdProvider
import com.ad.core.adBaseManager.AdPlayer
import com.ad.core.adBaseManager.internal.AdDataImpl
import com.ad.core.adFetcher.AdRequest
import com.ad.core.adFetcher.AdRequestConnection
import com.ad.core.adFetcher.model.Ad
import com.ad.core.adFetcher.model.Creative
import com.ad.core.adFetcher.model.InLine
import com.ad.core.adFetcher.model.Linear
import com.ad.core.macro.MacroContext
import com.ad.core.streaming.AdManagerStreamingSettings
import com.ad.core.streaming.AdResponseHandler
import com.ad.core.streaming.AdStreamManager
import com.ad.core.streaming.CallbackParams
import com.ad.core.utils.phone.SDKError
import com.ad.core.utils.phone.SDKError.SDKErrorCode
import com.obleno.obfuscated.ad.ModuleListenerRegistry
import com.obleno.obfuscated.config.OblenoRuntime
import com.obleno.obfuscated.playback.AdPlaybackManager
import com.obleno.obfuscated.tracking.TrackingUrlHelper
import com.obleno.obfuscated.tracking.WatchCapabilityRequest
import java.net.URI
import java.net.URISyntaxException
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Plays a stream on the settings' [AdPlayer] and runs its ad breaks.
 *
 * The stream URL is decorated with the listener parameters before it plays. An ad break is marked in the stream's
 * ICY metadata: a `StreamUrl` ("url" item) whose query has `adw_ad=true` starts the break, or adds an ad to it,
 * with that item's `adId` and `durationMilliseconds`; the next `StreamUrl` without it ends the break. Each ad is
 * requested from the ad server's AFR endpoint (`OblenoSDK.setAfrConfig`).
 */
class OblenoAdStreamManager(private val settings: AdManagerStreamingSettings) : AdStreamManager {
    private val listeners = CopyOnWriteArrayList<AdStreamManager.Listener>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val player: AdPlayer? = settings.adPlayerInstance
    private var playToken = 0
    private var uri: Uri? = null
    private var adBreakManager: AdPlaybackManager? = null

    // held here: the player keeps its listeners weakly
    private val playerListener = object : AdPlayer.Listener {
        override fun onPause() = forEach { didPausePlayingUrl(this@OblenoAdStreamManager, it) }
        override fun onResume() = forEach { didResumePlayingUrl(this@OblenoAdStreamManager, it) }
        override fun onEnded() = forEach { didFinishPlayingUrl(this@OblenoAdStreamManager, it) }
        override fun onError(error: String) = listeners.forEach { it.onError(this@OblenoAdStreamManager, Error(error)) }
        override fun onPlay() {}
        override fun onBuffering() {}
        override fun onBufferingFinished() {}
        override fun onLoading(index: Int?) {}
        override fun onLoadingFinished(index: Int?) {}
        override fun onSeekToTrackEnd(currentTrackIndex: Int) {}
        override fun onMetadata(metadataList: List<AdPlayer.MetadataItem>) {
            metadataList.forEach { item ->
                listeners.forEach { it.onMetadataChanged(this@OblenoAdStreamManager, item) }
                if (item.key == "url") onStreamUrl(item.value)
            }
        }

        private fun forEach(call: AdStreamManager.Listener.(Uri) -> Unit) {
            val uri = uri ?: return
            listeners.forEach { it.call(uri) }
        }
    }

    override fun addListener(listener: AdStreamManager.Listener) {
        listeners.addIfAbsent(listener)
    }

    /** Decorates [url], reports it through `willStartPlayingUrl` on the main looper, and plays it unless stopped since. */
    override fun play(url: String) {
        val code = when {
            url.isBlank() -> SDKErrorCode.MISSING_URL
            !isUri(url) -> SDKErrorCode.MALFORMED_STREAM_URL
            Uri.parse(url).scheme?.lowercase() !in setOf("http", "https") -> SDKErrorCode.MISSING_HTTP_SCHEME
            else -> null
        }
        if (code != null) return error(code)
        val token = ++playToken
        AdvertisingIdProvider.fetchAdvertisingId(WatchCapabilityRequest(TrackingUrlHelper(), Uri.parse(url).buildUpon()) { decorated ->
            mainHandler.post {
                val decoratedUri = Uri.parse(decorated)
                listeners.forEach { it.willStartPlayingUrl(this, decoratedUri) }
                if (token == playToken) start(decoratedUri)
            }
        })
    }

    private fun isUri(url: String) = try {
        URI(url)
        true
    } catch (e: URISyntaxException) {
        false
    }

    private fun start(uri: Uri) {
        val player = player ?: return error(SDKErrorCode.MISSING_PLAYER_ID)
        this.uri = uri
        player.reset()
        player.cacheAssetsHint = false
        player.enqueueEnabledHint = settings.enqueueEnabled
        player.addListener(playerListener)
        if (settings.enqueueEnabled) player.enqueue(uri.toString(), 0) else player.load(uri.toString())
        player.play()
    }

    /** Stops playing (also a play still being decorated) and ends a running ad break. */
    override fun stop() {
        playToken++
        endAdBreak()
        player?.removeListener(playerListener)
        player?.reset()
    }

    internal fun getAdBreakManager(): AdPlaybackManager? = adBreakManager

    private fun onStreamUrl(value: String) {
        val params = Uri.parse("?" + value.substringAfter('?'))
        if (params.getQueryParameter("adw_ad") == "true") {
            requestAd(params.getQueryParameter("adId"), params.getQueryParameter("durationMilliseconds")?.toDoubleOrNull()?.div(1000))
        } else {
            endAdBreak()
        }
    }

    private fun requestAd(adId: String?, duration: Double?) {
        val afrConfig = OblenoRuntime.afrConfig ?: return error(SDKErrorCode.AFR_ERROR)
        if (afrConfig.server.isBlank()) return error(SDKErrorCode.MISSING_AD_SERVER)
        if (afrConfig.zoneId.isBlank()) return error(SDKErrorCode.MISSING_ZONE_ID)
        val manager = adBreakManager ?: startAdBreak() ?: return
        val macroContext = MacroContext(transactionId = UUID.randomUUID().toString())
        manager.setMacroSnapshot(macroContext)
        val fallbackAd = AdDataImpl(adId, Ad(id = adId, inLine = InLine(creatives = mutableListOf(Creative(linear = Linear(duration = duration))))), emptyList())
        AdRequestConnection(AfrRequest(afrConfig, adId)).requestAdsList(macroContext,
            AdResponseHandler(CallbackParams(adId, this, SystemClock.uptimeMillis(), duration, fallbackAd)))
    }

    private fun startAdBreak(): AdPlaybackManager? {
        val player = player ?: return null
        val manager = AdPlaybackManager()
        manager.videoId = settings.videoViewId
        ModuleListenerRegistry.attachAdBreakManager(manager)
        manager.attachPlayer(player)
        adBreakManager = manager
        listeners.forEach { it.adBreakStarted(this, manager) }
        return manager
    }

    private fun endAdBreak() {
        val manager = adBreakManager ?: return
        manager.detachPlayer()
        adBreakManager = null
        listeners.forEach { it.adBreakEnded(this, manager) }
    }

    private fun error(code: SDKErrorCode) = listeners.forEach { it.onError(this, SDKError.buildSdkError(code)) }

    /** An ad-break ad from the AFR endpoint: `<protocol>://<server>/<template>?zoneid=<zone>&adid=<ad id>&cb=[CACHEBUSTING]`. */
    private class AfrRequest(private val afrConfig: AfrConfig, private val adId: String?) : AdRequest() {
        override val uri: Uri?
            get() = Uri.parse("${afrConfig.httpProtocol.scheme}://${afrConfig.server}/${afrConfig.template}").buildUpon()
                .appendQueryParameter("zoneid", afrConfig.zoneId)
                .apply { adId?.let { appendQueryParameter("adid", it) } }
                .build().toString().let { Uri.parse("$it&cb=[CACHEBUSTING]") }
    }
}
