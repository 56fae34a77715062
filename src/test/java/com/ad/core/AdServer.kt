package com.ad.core

import android.net.Uri
import com.ad.core.adBaseManager.AdData
import com.ad.core.adBaseManager.AdEvent
import com.ad.core.adFetcher.AdRequest
import com.ad.core.adFetcher.AdRequestConnection
import com.ad.core.adManager.AdManager
import com.ad.core.adManager.AdManagerListener
import com.ad.core.adManager.AdManagerSettings
import com.elvoria.gruvr.v11.example.waitFor
import com.obleno.obfuscated.ad.AdBaseManagerForModules
import com.obleno.obfuscated.ad.AdStatus
import com.obleno.obfuscated.ad.Module
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * A local ad server: answers each path with the body set for it (VAST on `localhost`, which the SDK's
 * allow-list takes; media and pixels on `127.0.0.1`, which its URL check takes) and records every request.
 */
class AdServer {
    val responses = mutableMapOf<String, (RecordedRequest) -> MockResponse>()
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                return responses[request.requestUrl!!.encodedPath]?.invoke(request) ?: MockResponse().setResponseCode(404)
            }
        }
        start()
    }

    /** `VAST_HOST` and `PIXEL_HOST` in a body stand for the server's two base URLs. */
    fun vast(path: String, body: String) {
        responses[path] = { MockResponse().setBody(body.replace("VAST_HOST", host("localhost")).replace("PIXEL_HOST", host("127.0.0.1"))) }
    }

    fun host(name: String) = "http://$name:${server.port}"

    fun paths(prefix: String = "/") = requests.map { it.path!! }.filter { it.startsWith(prefix) }

    fun shutdown() = server.shutdown()

    /** Requests [path] through [AdRequestConnection] and waits for its answer. */
    fun requestAds(path: String, host: String = "localhost"): Pair<AdManager?, Error?> {
        var result: Pair<AdManager?, Error?>? = null
        val request = object : AdRequest() {
            override val uri: Uri = Uri.parse(host(host) + path)
        }
        AdRequestConnection(request).requestAds { manager, error -> result = manager to error }
        waitFor { result != null }
        return result!!
    }
}

/** Serves ads a1, a2, a3 with 2 s WAV media (but [missing], answered 404), requests them and plays them with [settings]. */
fun AdServer.playThree(recorder: EventRecorder, settings: AdManagerSettings, missing: String? = null): AdManager {
    val ids = listOf("a1", "a2", "a3")
    vast("/three", vast(*ids.map { inlineAd(it, 2).replace("/media/$it.mp3", "/media/$it.wav") }.toTypedArray()))
    (ids - missing).forEach { responses["/media/$it.wav"] = { MockResponse().setBody(okio.Buffer().write(wav(2))) } }
    val manager = requestAds("/three").first!!
    manager.adManagerSettings = settings
    manager.setListener(recorder)
    manager.play()
    return manager
}

/** Records what an [AdManagerListener] and a [Module] receive, as `type` or `type:adId`. */
class EventRecorder : AdManagerListener, Module {
    val events = CopyOnWriteArrayList<String>()
    val moduleEvents = CopyOnWriteArrayList<String>()
    val errors = CopyOnWriteArrayList<String>()

    private fun name(event: AdEvent) = event.type.value + (event.ad?.id?.let { ":$it" } ?: "")

    override fun onEventReceived(adManager: AdManager, event: AdEvent) {
        events += name(event)
    }

    override fun onEventErrorReceived(adManager: AdManager, ad: AdData?, error: Error) {
        errors += "${ad?.id}: ${error.message}"
    }

    override fun attach(adBaseManagerForModules: AdBaseManagerForModules) {}

    override fun handleEvent(event: AdStatus) {
        moduleEvents += name(event)
    }
}

/** [seconds] of 8 kHz 16-bit mono silence as a WAV file. */
fun wav(seconds: Int): ByteArray {
    val data = 8000 * 2 * seconds
    return java.nio.ByteBuffer.allocate(44 + data).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray())
        .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(data).array()
}

/** Starts the SDK afresh for a test, on a host prepared for it. */
fun startSdk(): android.app.Application {
    val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>()
    com.elvoria.gruvr.v11.example.prepareHost(app)
    com.obleno.sdk.OblenoSDK.cleanup()
    com.obleno.sdk.OblenoSDK.initialize(app)
    return app
}
