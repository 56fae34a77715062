package com.obleno.core.streaming

import android.net.Uri
import com.ad.core.AdServer
import com.ad.core.EventRecorder
import com.ad.core.TestAdPlayer
import com.ad.core.adBaseManager.AdBaseManager
import com.ad.core.adBaseManager.AdPlayer
import com.ad.core.inlineAd
import com.ad.core.startSdk
import com.ad.core.streaming.AdManagerStreamingSettings
import com.ad.core.streaming.AdStreamManager
import com.ad.core.utils.phone.SDKError
import com.ad.core.vast
import com.elvoria.gruvr.v11.example.waitFor
import com.obleno.core.adFetcher.OblenoAdRequest
import com.obleno.obfuscated.ad.ModuleListenerRegistry
import com.obleno.obfuscated.ad.getExtensionStringForAdVerifications
import com.obleno.omsdk.VERIFICATION
import com.obleno.sdk.OblenoSDK
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OblenoAdStreamManagerTest {
    private val server = AdServer()
    private val player = TestAdPlayer(emptyMap())
    private val calls = CopyOnWriteArrayList<String>()
    private val listener = object : AdStreamManager.Listener {
        override fun willStartPlayingUrl(adStreamManager: AdStreamManager, url: Uri) { calls += "willStart $url" }
        override fun didFinishPlayingUrl(adStreamManager: AdStreamManager, url: Uri) { calls += "finished" }
        override fun didPausePlayingUrl(adStreamManager: AdStreamManager, url: Uri) { calls += "paused" }
        override fun didResumePlayingUrl(adStreamManager: AdStreamManager, url: Uri) { calls += "resumed" }
        override fun adBreakStarted(adStreamManager: AdStreamManager, adBaseManager: AdBaseManager) { calls += "adBreakStarted" }
        override fun adBreakEnded(adStreamManager: AdStreamManager, adBaseManager: AdBaseManager) { calls += "adBreakEnded" }
        override fun onError(adStreamManager: AdStreamManager, error: Error) {
            calls += "error " + ((error as? SDKError)?.sdkErrorCode ?: error.message)
        }
        override fun onMetadataChanged(adStreamManager: AdStreamManager, metadataItem: AdPlayer.MetadataItem) {
            calls += "metadata ${metadataItem.key}=${metadataItem.value}"
        }
    }
    private lateinit var manager: OblenoAdStreamManager

    @Before
    fun start() {
        startSdk()
        manager = OblenoAdStreamManager(AdManagerStreamingSettings.Builder().adPlayerInstance(player).build())
        manager.addListener(listener)
    }

    @After
    fun stop() = server.shutdown()

    private fun playStream() {
        manager.play("http://radio.example/live?station=kkyx")
        waitFor { player.calls.contains("play") }
    }

    @Test
    fun playDecoratesTheUrlAndPlaysIt() {
        manager.play("http://radio.example/live?station=kkyx")
        manager.stop()
        waitFor { calls.isNotEmpty() }
        playStream()

        assertEquals(2, calls.size)
        val url = Uri.parse(calls[1].removePrefix("willStart "))
        assertEquals("kkyx", url.getQueryParameter("station"))
        assertTrue(url.getQueryParameter("aw_0_req.listenerId")!!.isNotEmpty())
        assertEquals(listOf("1", "0", "notApplicable", "1---"), listOf("aw_0_req.lmt", "aw_0_req.watchOpportunity",
            "aw_0_req.gdprConsent", "aw_0_req.ccpa").map { url.getQueryParameter(it) })
        assertEquals(listOf("reset", "reset", "enqueue 0", "play"), player.calls)
        assertEquals(listOf(url.toString()), player.loaded)
    }

    @Test
    fun playerEventsAndMetadataReachTheListenerAndBadUrlsGiveErrors() {
        playStream()
        calls.clear()
        player.emit { onPause() }
        player.emit { onResume() }
        player.emit { onMetadata(listOf(AdPlayer.MetadataItem("title", "Singer - Tune"), AdPlayer.MetadataItem("url", "https://radio.example/"))) }
        player.emit { onError("decoder failed") }
        player.emit { onEnded() }
        manager.play("http://radio.example/a b")
        manager.play("ftp://radio.example/live")

        assertEquals(listOf("paused", "resumed", "metadata title=Singer - Tune", "metadata url=https://radio.example/",
            "error decoder failed", "finished", "error MALFORMED_STREAM_URL", "error MISSING_HTTP_SCHEME"), calls)
    }

    @Test
    fun breakMetadataRequestsTheBreaksAdsFromTheAfrEndpoint() {
        server.vast("/www/delivery/afr.php", vast(inlineAd("b1")))
        val modules = EventRecorder()
        ModuleListenerRegistry.addModule(modules)
        playStream()
        player.emit { onMetadata(listOf(AdPlayer.MetadataItem("url", "?adw_ad=true&adId=b1&durationMilliseconds=30000"))) }
        assertEquals("error AFR_ERROR", calls.last())

        OblenoSDK.setAfrConfig(AfrConfig(OblenoAdRequest.HttpProtocol.HTTP, "localhost:${server.host("x").substringAfterLast(':')}",
            "www/delivery/afr.php", "brk"))
        player.emit { onMetadata(listOf(AdPlayer.MetadataItem("url", "?adw_ad=true&adId=b1&durationMilliseconds=30000"))) }
        waitFor { modules.moduleEvents.contains("did_start_playing:b1") }
        player.emit { onMetadata(listOf(AdPlayer.MetadataItem("url", "https://radio.example/now"))) }

        val afr = Uri.parse(server.paths("/www/delivery/afr.php").single())
        assertEquals(listOf("brk", "b1"), listOf(afr.getQueryParameter("zoneid"), afr.getQueryParameter("adid")))
        assertEquals(listOf("adBreakStarted", "adBreakEnded"), calls.filter { it.startsWith("adBreak") })
        assertEquals(listOf("first_ad_will_initialize", "initialized:b1", "preparing_for_play:b1", "ready_for_play:b1", "loaded:b1",
            "did_start_playing:b1", "start:b1"), modules.moduleEvents.take(7))
        assertEquals(listOf("did_finish_playing:b1", "completed:b1", "all_ads_completed"), modules.moduleEvents.takeLast(3))
        assertEquals(emptyList<String>(), server.paths("/b1/"))
    }

    @Test
    fun verificationExtensionIsFoundAfterAnotherExtension() {
        val extension = """<Extension type="AdVerifications">$VERIFICATION</Extension>"""
        val response = """<VAST version="4.1"><Ad id="b1"><InLine><Extensions><Extension type="other"><x/></Extension>$extension</Extensions></InLine></Ad></VAST>"""
        assertEquals(extension, response.getExtensionStringForAdVerifications())
    }
}
