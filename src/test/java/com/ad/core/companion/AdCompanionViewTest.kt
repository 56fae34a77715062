package com.ad.core.companion

import android.app.Activity
import android.net.Uri
import android.view.ViewGroup
import com.ad.core.AdServer
import com.ad.core.TestAdPlayer
import com.ad.core.adBaseManager.internal.AdDataImpl
import com.ad.core.adFetcher.model.Ad
import com.ad.core.adFetcher.model.ClickTracking
import com.ad.core.adFetcher.model.CompanionAds
import com.ad.core.adFetcher.model.CompanionVast
import com.ad.core.adFetcher.model.Creative
import com.ad.core.adFetcher.model.InLine
import com.ad.core.adFetcher.model.Linear
import com.ad.core.adFetcher.model.MediaFile
import com.ad.core.adFetcher.model.MediaFiles
import com.ad.core.adFetcher.model.Tracking
import com.ad.core.companion.internal.CompanionManager
import com.ad.core.startSdk
import com.elvoria.gruvr.v11.example.waitFor
import com.obleno.obfuscated.ad.ModuleListenerRegistry
import com.obleno.obfuscated.playback.AdPlaybackManager
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdCompanionViewTest {
    private val server = AdServer()
    private val seen = CopyOnWriteArrayList<String>()

    @After
    fun stop() = server.shutdown()

    private fun companionAd(id: String, html: String) = AdDataImpl(id, Ad(id = id, inLine = InLine(creatives = mutableListOf(Creative(
        linear = Linear(duration = 2.0, mediaFiles = MediaFiles(listOf(MediaFile(value = server.host("127.0.0.1") + "/media/$id.mp3")))),
        companionAds = CompanionAds(companionList = listOf(CompanionVast(htmlResources = listOf(html),
            companionClickThrough = "noapp://advertiser.example/c", width = 300, height = 250))))))), emptyList())

    @Test
    fun reconnectedViewAfterItsRenderProcessIsGoneShowsTheNextCompanionAndSurvivesAClickNothingOpens() {
        val app = startSdk()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = AdCompanionView(activity)
        activity.setContentView(view, ViewGroup.LayoutParams(300, 250))
        waitFor { view.isRegistered }
        view.reconnect()
        waitFor { view.ipcInitializationDone }
        view.webClientListener.onRenderProcessGone(true)

        val manager = AdPlaybackManager()
        ModuleListenerRegistry.attachAdBreakManager(manager)
        manager.attachPlayer(TestAdPlayer(emptyMap()))
        manager.addAd(companionAd("c2", "<p>Next</p>"), 2.0, null, false)
        val webView = view.frontWebView!!
        waitFor { shadowOf(webView).lastLoadDataWithBaseURL?.data == "<p>Next</p>" }

        shadowOf(app).checkActivities(true)
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "noapp://advertiser.example/c")
        manager.detachPlayer()
    }

    @Test
    fun htmlCompanionLoadsFiresCreativeViewOnceAndOpensItsClickThrough() {
        val app = startSdk()
        server.responses["/view"] = { MockResponse() }
        server.responses["/click"] = { MockResponse() }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = AdCompanionView(activity).apply {
            listener = object : AdCompanionView.Listener {
                override fun didDisplayAd(adCompanionView: AdCompanionView) { seen += "displayed" }
                override fun didEndDisplay(adCompanionView: AdCompanionView) { seen += "ended" }
                override fun didFailToDisplayAd(adCompanionView: AdCompanionView, error: Error) {}
                override fun onRenderProcessGone(adCompanionView: AdCompanionView, didCrash: Boolean) {}
                override fun shouldOverrideClickThrough(adCompanionView: AdCompanionView, uri: Uri) = false
                override fun willLeaveApplication(adCompanionView: AdCompanionView) { seen += "leave" }
                override fun willLoadAd(adCompanionView: AdCompanionView) {}
            }
        }
        activity.setContentView(view, ViewGroup.LayoutParams(300, 250))
        waitFor { view.isRegistered }

        CompanionManager.state.setOptions(AdCompanionOptions(preferredResourceType = AdCompanionResourceType.HTML))
        val pixel = server.host("127.0.0.1")
        val companion = CompanionVast(htmlResources = listOf("<p>Visit us</p>"), companionClickThrough = "https://advertiser.example/c",
            companionClickTracking = listOf(ClickTracking("$pixel/click")), trackingEvents = listOf(Tracking("$pixel/view", "creativeView")),
            width = 300, height = 250)
        val ad = AdDataImpl("c1", Ad(id = "c1", inLine = InLine(creatives = mutableListOf(Creative(
            linear = Linear(duration = 2.0, mediaFiles = MediaFiles(listOf(MediaFile(value = "$pixel/media/c1.mp3")))),
            companionAds = CompanionAds(companionList = listOf(companion, companion.copy(htmlResources = listOf("<p>Other</p>")))))))), emptyList())
        val manager = AdPlaybackManager()
        ModuleListenerRegistry.attachAdBreakManager(manager)
        manager.attachPlayer(TestAdPlayer(emptyMap()))
        manager.addAd(ad, 2.0, null, false)

        val webView = view.frontWebView!!
        waitFor { shadowOf(webView).lastLoadDataWithBaseURL?.data == "<p>Visit us</p>" }
        repeat(2) { shadowOf(webView).webViewClient.onPageFinished(webView, "about:blank") }
        waitFor { server.paths("/view").isNotEmpty() }

        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "https://advertiser.example/c")
        assertEquals("https://advertiser.example/c", shadowOf(app).nextStartedActivity.dataString)
        waitFor { server.paths("/click").isNotEmpty() }
        manager.detachPlayer()
        waitFor { seen.contains("ended") }
        assertEquals(listOf("displayed", "displayed", "leave", "ended"), seen)
        assertEquals(1, server.paths("/view").size)
    }
}
