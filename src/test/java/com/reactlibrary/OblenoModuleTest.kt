package com.reactlibrary

import android.net.Uri
import com.ad.core.AdServer
import com.ad.core.inlineAd
import com.ad.core.startSdk
import com.ad.core.vast
import com.elvoria.gruvr.v11.example.JsSide
import com.elvoria.gruvr.v11.example.ShadowArguments
import com.elvoria.gruvr.v11.example.waitFor
import com.facebook.react.bridge.JavaOnlyMap
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class], instrumentedPackages = ["com.facebook.react.bridge"])
class OblenoModuleTest {
    private val server = AdServer()
    private lateinit var js: JsSide

    @Before
    fun start() {
        server.responses["/www/delivery/vast.php"] = { request ->
            MockResponse().setBody(if (request.requestUrl!!.queryParameter("zones") == "pre") vast(inlineAd("p1").replace("PIXEL_HOST", server.host("127.0.0.1"))) else "<VAST version=\"4.1\"/>")
        }
        js = JsSide(startSdk())
        val config = JavaOnlyMap.of("server", "localhost:${server.host("x").substringAfterLast(':')}", "zones", JavaOnlyMap.of("preroll", "pre", "adbreak", "brk"))
        assertEquals("{isReady=true}", js.call { initialize(config, it) }.single().toString())
    }

    @After
    fun stop() = server.shutdown()

    @Test
    fun prerollOfAZoneEmitsItsMediaUrlAndAnEmptyZoneAnError() {
        js.call { requestOblenoPrerollAd() }
        waitFor { js.events.any { it.contains("preroll") } }
        assertTrue(js.events.single { it.contains("preroll") }.contains("mediaUrl=${server.host("127.0.0.1")}/media/p1.mp3"))

        js.events.clear()
        js.call { initialize(JavaOnlyMap.of("server", "localhost:${server.host("x").substringAfterLast(':')}", "zones", JavaOnlyMap.of("preroll", "none")), it) }
        js.call { requestOblenoPrerollAd() }
        waitFor { js.events.any { it.contains("no preroll ad flighted") } }
    }

    @Test
    fun decorateUrlAnswersTheDecoratedStreamUrl() {
        val decorated = Uri.parse(js.call { decorateURL("http://radio.example/live", it) }.single().toString())

        assertEquals("/live", decorated.path)
        assertTrue(decorated.getQueryParameter("aw_0_req.listenerId")!!.isNotEmpty())
        assertTrue(js.events.any { it.startsWith("OblenoEvent") && it.contains("action=willStartPlaying") && it.contains(decorated.toString()) })

        // before initialize, no stream manager decorates it: the URL comes back as it is
        assertEquals(listOf("http://radio.example/live"), JsSide(startSdk()).call { decorateURL("http://radio.example/live", it) })
    }
}
