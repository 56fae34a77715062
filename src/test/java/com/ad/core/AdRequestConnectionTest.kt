package com.ad.core

import com.ad.core.adManager.AdManagerSettings
import com.ad.core.utils.phone.SDKError
import com.ad.core.utils.phone.SDKError.SDKErrorCode
import com.elvoria.gruvr.v11.example.waitFor
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdRequestConnectionTest {
    private val server = AdServer()

    @Before
    fun start() {
        startSdk()
    }

    @After
    fun stop() = server.shutdown()

    private fun code(error: Error?) = (error as SDKError).sdkErrorCode

    private fun wrapper(next: String, error: String, follow: Boolean = true) =
        """<VAST version="4.1"><Ad><Wrapper followAdditionalWrappers="$follow"><VASTAdTagURI>VAST_HOST$next</VASTAdTagURI>
           <Error>PIXEL_HOST$error/[ERRORCODE]</Error></Wrapper></Ad></VAST>"""

    @Test
    fun unreadableOrEmptyAnswersGiveTheirErrorsAndAManagerWithoutAds() {
        server.vast("/text", "no ads today")
        server.vast("/empty", """<VAST version="4.1"></VAST>""")
        server.vast("/bare", """<VAST version="4.1"><Ad id="x"></Ad></VAST>""")

        val (parsed, parsingError) = server.requestAds("/text")
        assertEquals(SDKErrorCode.PARSING_ERROR, code(parsingError))
        assertEquals(0, parsed!!.ads.size)
        assertEquals(SDKErrorCode.NO_ADS_OR_ERRORS_IN_VAST, code(server.requestAds("/empty").second))
        assertEquals(SDKErrorCode.NO_ADS, code(server.requestAds("/bare").second))
        assertEquals(1, server.paths("/bare").size)
    }

    @Test
    fun wrapperChainsStopAtTheLimitOrWhereWrappersAreNotAllowed() {
        for (i in 0..5) server.vast("/w$i", wrapper("/w${i + 1}", "/err/w$i"))
        server.vast("/strict", wrapper("/w4", "/err/strict", follow = false))

        assertEquals(SDKErrorCode.WRAPPER_LIMIT, code(server.requestAds("/w0").second))
        waitFor { server.paths("/err/").size == 6 }
        assertEquals((0..5).map { "/err/w$it/302" }.toSet(), server.paths("/err/").toSet())
        assertEquals(0, server.paths("/w6").size)

        server.requests.clear()
        assertEquals(SDKErrorCode.WRAPPER_NOT_ALLOWED, code(server.requestAds("/strict").second))
        waitFor { server.paths("/err/").size == 2 }
        assertEquals(setOf("/err/strict/300", "/err/w4/300"), server.paths("/err/").toSet())
    }

    @Test
    fun hostsOffTheAllowListAndSlowServersGiveNoManager() {
        server.vast("/inline", vast(inlineAd("a1")))
        val (manager, error) = server.requestAds("/inline", host = "127.0.0.1")
        assertNull(manager)
        assertEquals(SDKErrorCode.UNSUPPORTED_HOST, code(error))
        assertEquals(0, server.requests.size)

        server.responses["/slow"] = { MockResponse().setBody(vast(inlineAd("a1"))).setHeadersDelay(4, TimeUnit.SECONDS) }
        assertEquals(SDKErrorCode.REQUEST_TIMEOUT, code(server.requestAds("/slow").second))
    }

    @Test
    fun vastWithOnlyErrorsStillGetsReadyForPlay() {
        server.vast("/errors", """<VAST version="4.1"><Error>PIXEL_HOST/noad/[ERRORCODE]</Error></VAST>""")
        val (manager, error) = server.requestAds("/errors")
        assertNull(error)
        val recorder = EventRecorder()
        manager!!.adManagerSettings = AdManagerSettings.Builder().adPlayerInstance(TestAdPlayer(emptyMap())).build()
        manager.setListener(recorder)
        manager.prepare()
        assertEquals(listOf("first_ad_will_initialize", "preparing_for_play", "ready_for_play"), recorder.events)
    }
}
