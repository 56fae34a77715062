package com.obleno.mercury

import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import com.ad.core.AdServer
import com.ad.core.EventRecorder
import com.ad.core.TestAdPlayer
import com.ad.core.adManager.AdManagerSettings
import com.ad.core.inlineAd
import com.ad.core.startSdk
import com.ad.core.vast
import com.elvoria.gruvr.v11.example.waitFor
import com.obleno.mercury.plugin.internal.db.MercuryEventDatabase
import com.obleno.core.CONFIG_PATH
import com.obleno.core.zcConfig
import com.obleno.obfuscated.config.OblenoRuntime
import com.obleno.obfuscated.zcconfig.ZcConfigManager
import com.obleno.sdk.OblenoSDK
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MercuryAnalyticsTest {
    private val server = AdServer()

    @After
    fun stop() {
        OblenoSDK.cleanup()
        server.shutdown()
    }

    /** Starts the SDK with a ZC config whose Mercury module is [enabled], and plays one ad to its end. */
    private fun playAnAd(enabled: Boolean) {
        server.vast("/adsdk/com.elvoria.gruvr.v11.json", """{"modules":{"mercuryAnalytics":{"enabled":$enabled,
            "mercuryEndpoint":"PIXEL_HOST/mercury","eventBatchSize":10}}}""")
        server.vast("/ads", vast(inlineAd("m1", 1)))
        System.setProperty(ZcConfigManager.BASE_URL_PROPERTY, server.host("127.0.0.1"))
        startSdk()
        waitFor { server.paths("/adsdk/").isNotEmpty() && ZcConfigManager.config.modules.isNotEmpty() }
        waitFor { true }

        val manager = server.requestAds("/ads").first!!
        val recorder = EventRecorder()
        manager.adManagerSettings = AdManagerSettings.Builder()
            .adPlayerInstance(TestAdPlayer(mapOf(manager.ads.single().mediaUrlString!! to 1.0))).enqueueEnabled(false).build()
        manager.setListener(recorder)
        manager.play()
        waitFor { recorder.events.contains("all_ads_completed") }
    }

    // Room refuses queries on the main thread
    private fun storedEvents() = java.util.concurrent.Executors.newSingleThreadExecutor().submit<Int> {
        MercuryEventDatabase.getInstance(app()).mercuryEventDao().getEvents(1000).size
    }.get()

    private fun works(state: WorkInfo.State) = WorkManager.getInstance(app())
        .getWorkInfos(WorkQuery.Builder.fromTags(listOf("mercury")).addStates(listOf(state)).build()).get()

    private fun app() = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun adEventsReachTheMercuryEndpointAsRecords() {
        server.responses["/mercury"] = { MockResponse() }
        playAnAd(enabled = true)

        waitFor(20) { server.paths("/mercury").isNotEmpty() }
        val body = JSONObject(server.requests.first { it.path == "/mercury" }.body.readUtf8()).getJSONArray("events")
        val records = (0 until body.length()).map { body.getJSONObject(it) }
        val impression = records.first { it.getJSONObject("payload").getString("event") == "fire_impression" }
        assertEquals("sxmp_pax_beta1_media_ad_lifecycle", impression.getString("eventType"))
        val payload = impression.getJSONObject("payload")
        assertEquals(listOf("obleno-android", "com.elvoria.gruvr.v11", "c-m1", "test"), listOf(payload.getString("ad_player_name"),
            payload.getString("publisher_app_bundle"), payload.getString("creative_id"), payload.getString("ad_server")))
        assertEquals("fire-impression", impression.getJSONObject("clientFields").getString("analyticsEventId"))
        assertTrue(records.any { it.getJSONObject("payload").getString("event") == "request_ads" })
        waitFor { works(WorkInfo.State.SUCCEEDED).isNotEmpty() }
    }

    @Test
    fun failedSendKeepsTheEventsAndADisabledModuleSendsNothing() {
        server.responses["/mercury"] = { MockResponse().setResponseCode(503) }
        playAnAd(enabled = true)
        waitFor(20) { server.paths("/mercury").isNotEmpty() }
        waitFor { works(WorkInfo.State.ENQUEUED).any { it.runAttemptCount == 1 } }
        assertTrue(storedEvents() >= 10)

        OblenoSDK.cleanup()
        server.requests.clear()
        playAnAd(enabled = false)
        Thread.sleep(500)
        assertEquals(emptyList<String>(), server.paths("/mercury"))
    }

    @Test
    fun cleanupSendsWhatTheConnectorsHoldBelowABatch() {
        server.responses["/mercury"] = { MockResponse() }
        // Mercury and Pinpoint with batches larger than what one request without an ad logs
        server.vast(CONFIG_PATH, """{"modules":{"mercuryAnalytics":{"enabled":true,"mercuryEndpoint":"PIXEL_HOST/mercury","eventBatchSize":10}},
            "analytics":${JSONObject(zcConfig(batchSize = 50)).getJSONObject("analytics")}}""")
        server.vast("/none", vast())
        System.setProperty(ZcConfigManager.BASE_URL_PROPERTY, server.host("127.0.0.1"))
        startSdk()
        waitFor { ZcConfigManager.config.modules.isNotEmpty() && ZcConfigManager.config.analytics.connectors.isNotEmpty() }
        waitFor { true }
        server.requestAds("/none")
        waitFor { storedEvents() == 3 }

        OblenoSDK.cleanup()
        waitFor(20) { server.paths("/mercury").isNotEmpty() }
        assertEquals(3, JSONObject(server.requests.first { it.path == "/mercury" }.body.readUtf8()).getJSONArray("events").length())
        startSdk()
        // Pinpoint's batch waits, stored, for its upload
        assertEquals(1, OblenoRuntime.database!!.query("SELECT COUNT(*) FROM AWSPinpointTask", null).use { it.moveToFirst(); it.getInt(0) })
    }
}
