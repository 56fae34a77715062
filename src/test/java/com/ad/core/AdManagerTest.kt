package com.ad.core

import com.ad.core.adManager.AdManager
import com.ad.core.adManager.AdManagerSettings
import com.ad.core.analytics.AnalyticsConnector
import com.ad.core.analytics.AnalyticsEvent
import com.elvoria.gruvr.v11.example.waitFor
import com.obleno.obfuscated.ad.ModuleListenerRegistry
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

const val PIXELS = "[CACHEBUSTING]/[TIMESTAMP]/[ADPLAYHEAD]/[ASSETURI]"

/** An inline ad [id] of [seconds] whose pixels are `PIXEL_HOST/<id>/<event>/<macros>`. */
fun inlineAd(id: String, seconds: Int = 4, extra: String = "") = """
  <Ad id="$id"><InLine>
    <AdSystem>test</AdSystem><AdTitle>$id</AdTitle>
    <Impression><![CDATA[PIXEL_HOST/$id/impression/$PIXELS]]></Impression>
    <Error>PIXEL_HOST/$id/error/[ERRORCODE]</Error>$extra
    <Creatives><Creative id="c-$id"><Linear>
      <Duration>00:00:0$seconds</Duration>
      <TrackingEvents>
        ${listOf("start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "pause", "resume", "mute", "skip")
            .joinToString("") { "<Tracking event=\"$it\">PIXEL_HOST/$id/$it/$PIXELS</Tracking>" }}
      </TrackingEvents>
      <VideoClicks><ClickTracking>PIXEL_HOST/$id/click</ClickTracking></VideoClicks>
      <MediaFiles><MediaFile delivery="progressive" type="audio/mpeg" bitrate="128">PIXEL_HOST/media/$id.mp3</MediaFile></MediaFiles>
    </Linear></Creative></Creatives>
  </InLine></Ad>"""

fun vast(vararg ads: String) = """<?xml version="1.0"?><VAST version="4.1">${ads.joinToString("")}</VAST>"""

@RunWith(RobolectricTestRunner::class)
class AdManagerTest {
    private val server = AdServer()
    private val recorder = EventRecorder()

    @Before
    fun start() {
        startSdk()
        ModuleListenerRegistry.addModule(recorder)
    }

    @After
    fun stop() = server.shutdown()

    private fun play(manager: AdManager, player: TestAdPlayer) {
        manager.adManagerSettings = AdManagerSettings.Builder().adPlayerInstance(player).enqueueEnabled(false).build()
        manager.setListener(recorder)
        manager.play()
    }

    @Test
    fun wrapperLeadsToInlineAdThatPlaysWithItsEventsAndPixels() {
        server.vast("/wrapper", """<VAST version="4.1"><Ad id="w"><Wrapper>
            <AdSystem>wrapper</AdSystem><VASTAdTagURI>VAST_HOST/inline</VASTAdTagURI>
            <Impression>PIXEL_HOST/w/impression/$PIXELS</Impression>
            </Wrapper></Ad></VAST>""")
        server.vast("/inline", vast(inlineAd("a1")))

        val logged = CopyOnWriteArrayList<AnalyticsEvent>()
        AdRuntime.analytics!!.add(object : AnalyticsConnector {
            override fun onLog(analyticsEvent: AnalyticsEvent) { logged += analyticsEvent }
            override fun onSend() {}
        })
        val (manager, error) = server.requestAds("/wrapper?cb=[CACHEBUSTING]")

        assertEquals(null, error)
        val lifecycleIds = logged.filter { it.id in setOf("request-ads", "ad-manager-created") }.map { it.params["adsLifecycleId"] }
        assertEquals(2, lifecycleIds.size)
        assertEquals(1, lifecycleIds.toSet().size)
        val ad = manager!!.ads.single()
        assertEquals(server.host("127.0.0.1") + "/media/a1.mp3", ad.mediaUrlString)
        assertTrue(Regex("/wrapper\\?cb=\\d{8}").matches(server.paths("/wrapper").single()))

        val player = TestAdPlayer(mapOf(ad.mediaUrlString!! to 4.0))
        play(manager, player)
        waitFor { recorder.events.contains("first_quartile:a1") }
        player.volume = 0f
        waitFor { recorder.events.contains("mid_point:a1") }
        manager.pause()
        manager.resume()
        waitFor { recorder.events.contains("all_ads_completed") }

        val expected = listOf("first_ad_will_initialize", "initialized:a1", "preparing_for_play", "ready_for_play",
            "loaded:a1", "did_start_playing:a1", "start:a1", "first_quartile:a1", "mid_point:a1",
            "did_pause_playing:a1", "did_resume_playing:a1", "third_quartile:a1", "complete:a1",
            "did_finish_playing:a1", "completed:a1", "all_ads_completed")
        assertEquals(expected, recorder.events.filter { it != "volume_changed:a1" })
        assertTrue(recorder.moduleEvents.containsAll(expected))

        val pixels = listOf("w/impression", "a1/impression", "a1/start", "a1/firstQuartile", "a1/midpoint",
            "a1/thirdQuartile", "a1/complete", "a1/pause", "a1/resume", "a1/mute")
        waitFor { server.paths().size >= pixels.size + 2 }
        for (pixel in pixels) {
            val fired = server.paths("/$pixel/")
            assertEquals(pixel, 1, fired.size)
            val (cacheBusting, timestamp, playHead, assetUri) = fired.single().split("/").drop(3)
            assertTrue(pixel, Regex("\\d{8}").matches(cacheBusting))
            assertTrue(pixel, Regex("\\d{4}-\\d\\d-\\d\\dT\\d\\d%3A\\d\\d%3A\\d\\d\\.\\d{3}Z").matches(timestamp))
            assertTrue(pixel, Regex("00%3A00%3A0\\d\\.\\d{3}").matches(playHead))
            assertEquals(ad.mediaUrlString, URLDecoder.decode(assetUri, "UTF-8"))
        }
    }

    @Test
    fun skipInEnqueueModeEndsTheAdAndThePlayerPlaysTheNextWithItsEventsAndPixels() {
        val manager = server.playThree(recorder, AdManagerSettings.Builder().build())
        waitFor(20) { recorder.events.contains("start:a1") }
        manager.skipAd()
        waitFor(20) { recorder.events.contains("all_ads_completed") }

        assertEquals(listOf("did_skip:a1", "did_finish_playing:a1", "completed:a1"),
            recorder.events.filter { it.endsWith(":a1") }.takeLast(3))
        assertEquals(listOf("initialized:a2", "loaded:a2", "did_start_playing:a2", "start:a2", "first_quartile:a2",
            "mid_point:a2", "third_quartile:a2", "complete:a2", "did_finish_playing:a2", "completed:a2"),
            recorder.events.filter { it.endsWith(":a2") })
        assertEquals(listOf("completed:a3", "all_ads_completed"), recorder.events.takeLast(2))
        waitFor { server.paths("/a2/complete/").isNotEmpty() && server.paths("/a3/complete/").isNotEmpty() }
        assertEquals(1, server.paths("/a1/skip/").size)
        assertEquals(1, server.paths("/a2/impression/").size)
    }

    @Test
    fun queuedCreativeThatFailsToLoadGetsOneErrorAndTheOthersPlay() {
        server.playThree(recorder, AdManagerSettings.Builder().build(), missing = "a2")
        waitFor(20) { recorder.events.contains("all_ads_completed") }

        assertEquals(listOf("initialized:a2", "error:a2"), recorder.events.filter { it.endsWith(":a2") })
        assertEquals(listOf("a2: ExoPlayer failed to load media: ${server.host("127.0.0.1")}/media/a2.wav with Response code: 404"),
            recorder.errors)
        assertTrue(recorder.events.containsAll(listOf("did_start_playing:a1", "completed:a1", "did_start_playing:a3", "completed:a3")))
        waitFor { server.paths("/a3/complete/").isNotEmpty() }
        assertEquals(listOf("/a2/error/400"), server.paths("/a2/error/"))
        assertEquals(1, server.paths("/a1/impression/").size)
    }
}
