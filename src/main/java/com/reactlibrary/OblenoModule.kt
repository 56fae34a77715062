/*
 * Bridges the Obleno ad SDK to React Native, and JavaScript must call initialize first: it stores
 * the config, sets up the SDK and builds a stream manager around an ad player created on the main
 * thread. decorateURL and play drive that stream manager to obtain a decorated stream URL. The
 * stream listener writes that URL into a shared volatile field, and the waiting call reads it from
 * there. requestOblenoPrerollAd runs a separate preroll request whose AdManager is kept and
 * prepared. Both listeners turn SDK callbacks into device events, mostly named OblenoEvent with an
 * action field naming the event.
 */
package com.reactlibrary

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.ad.core.adBaseManager.AdBaseManager
import com.ad.core.adBaseManager.AdData
import com.ad.core.adBaseManager.AdEvent
import com.ad.core.adBaseManager.AdPlayer
import com.ad.core.adFetcher.AdRequestConnection
import com.ad.core.adManager.AdManager
import com.ad.core.adManager.AdManagerListener
import com.ad.core.adManager.AdManagerSettings
import com.ad.core.streaming.AdManagerStreamingSettings
import com.ad.core.streaming.AdStreamManager
import com.obleno.core.adFetcher.OblenoAdRequest
import com.obleno.core.adFetcher.OblenoAdZone
import com.obleno.core.streaming.OblenoAdStreamManager
import com.obleno.core.streaming.AfrConfig
import com.obleno.sdk.OblenoSDK
import com.obleno.streamingsample.ExternalAdPlayer
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.awaitility.core.ConditionTimeoutException
import org.awaitility.kotlin.await
import org.awaitility.kotlin.untilNotNull

class OblenoModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Stays null until initialize runs; requestOblenoPrerollAd reads server and zones from it.
     */
    private var config: ReadableMap? = null
    /**
     * Written by the task that initialize posts to the main thread and polled by initialize on its
     * own thread, hence volatile.
     */
    @Volatile
    private var externalAdPlayer: ExternalAdPlayer? = null
    /**
     * Created in initialize; every use goes through ?., so calls made before initialize do
     * nothing.
     */
    private var streamManager: OblenoAdStreamManager? = null
    private var adRequestConnection: AdRequestConnection? = null
    /**
     * Holds the manager from the most recent preroll response that carried one.
     */
    private var adManager: AdManager? = null
    /**
     * Handshake field: decorateURL clears it and waits, and willStartPlayingUrl fills it, possibly
     * on another thread.
     */
    @Volatile
    private var decoratedURL: Uri? = null

    /**
     * JavaScript reaches this module under this name.
     */
    override fun getName(): String {
        return "Obleno"
    }

    @ReactMethod
    fun onDestroy() {
        OblenoSDK.cleanup()
    }

    @ReactMethod
    fun playerMetadata(key: String?, value: String?, callback: Callback) {
        val map = Arguments.createMap()
        callback.invoke(map)

    }

    /**
     * Requests a preroll for the zone id under zones.preroll on the configured server; the result
     * arrives asynchronously in handleResponse.
     */
    @ReactMethod
    fun requestOblenoPrerollAd() {
        val zones = config?.getMap("zones")
        OblenoAdRequest.Builder().withServer(
            config?.getString("server").toString()
        )
            .withZones(setOf(OblenoAdZone(zones?.getString("preroll").toString()))).build {
                // Each request builds a new connection, which replaces any earlier one.
                adRequestConnection = AdRequestConnection(it)
                // The lambda's parameters are reordered here to match handleResponse's error-first
                // signature.
                adRequestConnection?.requestAds { adManager, requestError -> handleResponse(requestError, adManager) }
            }

    }

    /**
     * Mutes the ad player, then starts the stream and stops it at once; decorateURL relies on the
     * start leading to willStartPlayingUrl.
     */
    @ReactMethod
    fun play(url: String) {
        externalAdPlayer?.volume = 0.0f
        streamManager?.play(url)
        streamManager?.stop()
    }

    @ReactMethod
    fun decorateURL(url: String, callback: Callback) {
        // Cleared first so that the wait below cannot pick up a URL left over from an earlier
        // call.
        decoratedURL = null
        play(url)
        // Blocks until the stream listener reports the decorated URL; without it, the URL is answered as it is
        try {
            // Uses Awaitility's default polling and timeout, which is ten seconds unless the
            // default is changed globally.
            await untilNotNull { decoratedURL }
        } catch (e: ConditionTimeoutException) {
            Log.w("OblenoModule", "No decorated URL for $url")
        }
        callback.invoke((decoratedURL ?: url).toString())
    }

    @ReactMethod
    fun stop() {
        streamManager?.stop()
    }

    @ReactMethod
    @Throws(Exception::class)
    fun initialize(data: ReadableMap, callback: Callback) {
        config = data
        OblenoSDK.initialize(reactContext)

        val zones = data.getMap("zones")
        // Ad-break requests go over plain HTTP to the afr.php template under the configured
        // server, using the adbreak zone.
        val afrConfig = AfrConfig(
            httpProtocol = OblenoAdRequest.HttpProtocol.HTTP,
            server = data.getString("server") ?: "",
            template = "www/delivery/afr.php",
            zoneId = zones?.getString("adbreak") ?: ""
        )

        OblenoSDK.setAfrConfig(afrConfig)
        // The player is built on the main thread, and the next line blocks until that posted task
        // has assigned it.
        Handler(Looper.getMainLooper()).post { externalAdPlayer = ExternalAdPlayer(reactContext) }
        // On timeout the ConditionTimeoutException propagates out of this method and the callback
        // is not invoked.
        await untilNotNull { externalAdPlayer }
        val adManagerStreamingSettings = AdManagerStreamingSettings.Builder()
        // The player is non-null once the wait returns, so the streaming settings receive it.
        externalAdPlayer?.let {
            adManagerStreamingSettings.adPlayerInstance(it)
        }

        streamManager = OblenoAdStreamManager(adManagerStreamingSettings.build())
        // The listener is attached before JavaScript hears isReady, so decorateURL can count on
        // it.
        streamManager?.addListener(listener)

        val map = Arguments.createMap()
        map.putBoolean("isReady", true)
        // The only reply, so it always reports true; failures surface as exceptions instead.
        callback.invoke(map)
    }

    /**
     * All events go through here to the JavaScript device event emitter, where subscribers listen
     * by event name.
     */
    private fun sendEvent(eventName: String, params: WritableMap) {
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }

    /**
     * Each callback mirrors one stream event as an OblenoEvent whose action names it, with a url,
     * manager, error or metadata as payload.
     */
    private val listener: AdStreamManager.Listener = object :
        AdStreamManager.Listener {
        override fun willStartPlayingUrl(
            adStreamManager: AdStreamManager,
            url: Uri
        ) {
            // Records the URL for decorateURL, then stops the stream that play started.
            decoratedURL = url
            streamManager?.stop()
            val params = Arguments.createMap()
            params.putString("action", "willStartPlaying")
            params.putString("url", url.toString())
            sendEvent("OblenoEvent", params)
        }

        override fun didFinishPlayingUrl(adStreamManager: AdStreamManager, url: Uri) {
            Log.d("did finish", url.toString())
            val params = Arguments.createMap()
            params.putString("action", "didFinishPlaying")
            params.putString("url", url.toString())
            sendEvent("OblenoEvent", params)
        }

        override fun didPausePlayingUrl(adStreamManager: AdStreamManager, url: Uri) {
            Log.d("did pause", url.toString())
            val params = Arguments.createMap()
            params.putString("action", "didPausePlaying")
            params.putString("url", url.toString())
            sendEvent("OblenoEvent", params)
        }

        override fun didResumePlayingUrl(adStreamManager: AdStreamManager, url: Uri) {
            Log.d("did resume", url.toString())
            val params = Arguments.createMap()
            params.putString("action", "didResumePlaying")
            params.putString("url", url.toString())
            sendEvent("OblenoEvent", params)
        }

        override fun adBreakStarted(adStreamManager: AdStreamManager, adBaseManager: AdBaseManager) {
            val params = Arguments.createMap()
            params.putString("action", "adBreakStarted")
            // JavaScript receives only the manager's toString text, not an object it can call.
            params.putString("manager", adBaseManager.toString())
            sendEvent("OblenoEvent", params)
        }

        override fun adBreakEnded(adStreamManager: AdStreamManager, adBaseManager: AdBaseManager) {
            // A separate adEnded event with an empty map is sent before the OblenoEvent copy.
            sendEvent("adEnded", Arguments.createMap())
            
            val params = Arguments.createMap()
            params.putString("action", "adBreakEnded")
            params.putString("manager", adBaseManager.toString())
            sendEvent("OblenoEvent", params)
        }

        override fun onError(adStreamManager: AdStreamManager, error: Error) {
            val params = Arguments.createMap()
            params.putString("action", "error")
            params.putString("error", error.toString())
            sendEvent("OblenoEvent", params)
        }

        override fun onMetadataChanged(
            adStreamManager: AdStreamManager,
            metadataItem: AdPlayer.MetadataItem
        ) {
            val params = Arguments.createMap()
            val data = Arguments.createMap()
            // The entry is keyed by the item's own key, so key title with value X arrives as
            // metadata {title: X}.
            data.putString(
                metadataItem.key,
                metadataItem.value
            )

            params.putMap("metadata", data)
            params.putString("action", "metadataChanged")
            sendEvent("OblenoEvent", params)
        }
    }

    /**
     * Only handleResponse attaches this listener, and only to preroll AdManagers; stream ad breaks
     * report through listener instead.
     */
    private val adListener: AdManagerListener = object : AdManagerListener {
        override fun onEventReceived(adManager: AdManager, event: AdEvent) {
            when (event.type) {
                // An empty ad list at ReadyForPlay is reported as an error; when ads are present,
                // nothing is sent.
                AdEvent.Type.State.ReadyForPlay ->
                    if (adManager.ads.isEmpty()) {
                        val params = Arguments.createMap()
                        params.putString("action", "error")
                        params.putString("error", "no preroll ad flighted")
                        sendEvent("OblenoEvent", params)
                    }
                AdEvent.Type.State.Initialized -> {
                    val params = Arguments.createMap()
                    params.putString("action", "preroll")
                    // mediaUrl is null when the event carries no ad.
                    params.putString("mediaUrl", event.ad?.mediaUrlString)
                    sendEvent("OblenoEvent", params)
                }
                else -> {}
            }
        }

        override fun onEventErrorReceived(adManager: AdManager, ad: AdData?, error: Error) {
            val params = Arguments.createMap()
            params.putString("action", "error")
            params.putString("error", error.toString())
            sendEvent("OblenoEvent", params)
        }
    }

    /**
     * Checks the error and the manager independently, so a response carrying both emits the error
     * and still prepares the manager.
     */
    internal fun handleResponse(adError: Error?, adManager: AdManager?) {
        adError?.let {
            Log.d("RequestError", it.message.toString())
            val params = Arguments.createMap()
            params.putString("action", "error")
            params.putString("error", it.toString())
            sendEvent("OblenoEvent", params)
        }
        adManager?.let {
            this.adManager = it
            // The settings, with video view id 1, and the listener are set before prepare, so the
            // events prepare triggers reach adListener.
            this.adManager?.adManagerSettings = AdManagerSettings.Builder().videoViewId(1).build()
            it.setListener(adListener)
            it.prepare()
        }
    }
}
