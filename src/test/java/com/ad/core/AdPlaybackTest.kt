package com.ad.core

import com.ad.core.adBaseManager.internal.AdDataImpl
import com.ad.core.adFetcher.model.Ad
import com.ad.core.adFetcher.model.Creative
import com.ad.core.adFetcher.model.InLine
import com.ad.core.adFetcher.model.Linear
import com.ad.core.adManager.AdManagerSettings
import com.obleno.obfuscated.ad.AdBaseManagerForModules
import com.obleno.obfuscated.ad.ModuleListenerRegistry
import com.obleno.obfuscated.playback.AdPlaybackManager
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

    private fun adWithoutMedia(id: String) = AdDataImpl(id, Ad(id = id, inLine = InLine(creatives = mutableListOf(Creative(linear = Linear(duration = 1.0))))), emptyList())

    @Test
    fun insertedAdWithoutAMediaFileIsReportedAndTheOthersPlay() {
        val manager = playTwo()
        waitFor { recorder.events.contains("start:a1") }
        (manager as AdBaseManagerForModules).playMediaFile(adWithoutMedia("m1"))
        waitFor { recorder.events.contains("all_ads_completed") }

        assertTrue(recorder.events.contains("completed:a2"))
        assertEquals(1, recorder.errors.count { it.startsWith("m1:") })
    }

    @Test
    fun adBreakManagerAttachedAgainReportsItsNewAds() {
        val modules = EventRecorder()
        ModuleListenerRegistry.addModule(modules)
        val breakManager = AdPlaybackManager()
        ModuleListenerRegistry.attachAdBreakManager(breakManager)
        breakManager.attachPlayer(TestAdPlayer(emptyMap()))
        breakManager.addAd(adWithoutMedia("b1"), 1.0, null, false)
        breakManager.detachPlayer()
        breakManager.attachPlayer(TestAdPlayer(emptyMap()))
        breakManager.addAd(adWithoutMedia("b2"), 1.0, null, false)

        assertEquals(listOf("initialized:b2", "preparing_for_play:b2", "ready_for_play:b2"),
            modules.moduleEvents.dropWhile { !it.endsWith(":b2") }.take(3))
        ModuleListenerRegistry.removeModule(modules)
    }
}
