package com.ad.core

import com.ad.core.adManager.AdManagerSettings
import com.elvoria.gruvr.v11.example.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdPlaybackTest {
    private val server = AdServer()
    private val recorder = EventRecorder()

    @Before
    fun start() {
        startSdk()
        server.vast("/two", vast(inlineAd("a1", 2), inlineAd("a2", 2)))
    }

    @After
    fun stop() = server.shutdown()

    private fun playTwo(failing: Set<String> = emptySet()): com.ad.core.adManager.AdManager {
        val manager = server.requestAds("/two").first!!
        val media = manager.ads.map { it.mediaUrlString!! }
        manager.adManagerSettings = AdManagerSettings.Builder()
            .adPlayerInstance(TestAdPlayer(media.associateWith { 2.0 }, failing.map { m -> media.first { it.endsWith("$m.mp3") } }.toSet()))
            .enqueueEnabled(false).build()
        manager.setListener(recorder)
        manager.play()
        return manager
    }

    @Test
    fun skippedAdFiresItsSkipPixelAndTheNextAdPlays() {
        val manager = playTwo()
        waitFor { recorder.events.contains("start:a1") }
        manager.skipAd()
        waitFor { recorder.events.contains("all_ads_completed") }

        val a1 = recorder.events.filter { it.endsWith(":a1") }
        assertEquals(listOf("did_skip:a1", "did_finish_playing:a1", "completed:a1"), a1.takeLast(3))
        assertFalse(a1.contains("complete:a1"))
        assertTrue(recorder.events.containsAll(listOf("did_start_playing:a2", "complete:a2", "completed:a2")))
        waitFor { server.paths("/a1/skip/").size == 1 }
    }

    @Test
    fun playerErrorReportsTheAdAndFiresItsErrorUrlsThenPlaysTheNext() {
        playTwo(failing = setOf("a1"))
        waitFor { recorder.events.contains("all_ads_completed") }

        assertTrue(recorder.events.contains("error:a1"))
        assertEquals(listOf("a1: cannot play ${server.host("127.0.0.1")}/media/a1.mp3"), recorder.errors)
        assertTrue(recorder.events.contains("completed:a2"))
        waitFor { server.paths("/a1/error/").isNotEmpty() }
        assertEquals(listOf("/a1/error/400"), server.paths("/a1/error/"))
        assertEquals(emptyList<String>(), server.paths("/a1/click"))
    }
}
