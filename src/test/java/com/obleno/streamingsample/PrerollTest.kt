package com.obleno.streamingsample

import com.ad.core.AdServer
import com.ad.core.EventRecorder
import com.ad.core.adFetcher.AdRequestConnection
import com.ad.core.adManager.AdManager
import com.ad.core.adManager.AdManagerSettings
import com.ad.core.inlineAd
import com.ad.core.playThree
import com.ad.core.vast
import com.ad.core.startSdk
import com.ad.core.wav
import com.elvoria.gruvr.v11.example.waitFor
import com.obleno.core.adFetcher.OblenoAdRequest
import com.obleno.core.adFetcher.OblenoAdZone
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrerollTest {
    private val server = AdServer()

    @After
    fun stop() = server.shutdown()

    @Test
    fun prerollForAZonePlaysThroughExternalAdPlayerWithItsEventsAndPixels() {
        val app = startSdk()
        server.vast("/www/delivery/vast.php", vast(inlineAd("a1", 1).replace("/media/a1.mp3", "/media/a1.wav")))
        server.responses["/media/a1.wav"] = { MockResponse().setBody(Buffer().write(wav(1))) }

        var manager: AdManager? = null
        OblenoAdRequest.Builder().withServer("localhost:${server.host("x").substringAfterLast(':')}")
            .withZones(setOf(OblenoAdZone("z1"))).build {
                AdRequestConnection(it).requestAds { adManager, _ -> manager = adManager }
            }
        waitFor { manager != null }
        assertTrue(server.paths("/www/delivery/vast.php").single().matches(Regex(".*\\?zones=z1&cb=\\d{8}")))

        val recorder = EventRecorder()
        val player = ExternalAdPlayer(app)
        manager!!.adManagerSettings = AdManagerSettings.Builder().adPlayerInstance(player).build()
        manager!!.setListener(recorder)
        manager!!.play()
        waitFor(20) { recorder.events.contains("all_ads_completed") }

        assertEquals(listOf("first_ad_will_initialize", "initialized:a1", "preparing_for_play", "ready_for_play",
            "loaded:a1", "did_start_playing:a1", "start:a1"), recorder.events.take(7))
        assertTrue(recorder.events.containsAll(listOf("complete:a1", "did_finish_playing:a1", "completed:a1")))
        waitFor { server.paths("/a1/complete/").isNotEmpty() }
        assertEquals(1, server.paths("/a1/impression/").size)
        assertEquals(1, server.paths("/a1/start/").size)
    }

    @Test
    fun queuedCreativeThatFailsToLoadIsReportedByExternalAdPlayerAndTheOthersPlay() {
        val app = startSdk()
        val recorder = EventRecorder()
        server.playThree(recorder, AdManagerSettings.Builder().adPlayerInstance(ExternalAdPlayer(app)).build(), missing = "a2")
        waitFor(20) { recorder.events.contains("all_ads_completed") }

        assertEquals(listOf("initialized:a2", "error:a2"), recorder.events.filter { it.endsWith(":a2") })
        assertEquals(1, recorder.errors.size)
        assertTrue(recorder.events.containsAll(listOf("did_start_playing:a1", "completed:a1", "did_start_playing:a3", "completed:a3")))
        waitFor { server.paths("/a2/error/").isNotEmpty() }
    }
}
