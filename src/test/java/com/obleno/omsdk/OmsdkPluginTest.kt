package com.obleno.omsdk

import com.ad.core.AdServer
import com.ad.core.EventRecorder
import com.ad.core.TestAdPlayer
import com.ad.core.adManager.AdManagerSettings
import com.ad.core.inlineAd
import com.ad.core.startSdk
import com.ad.core.vast
import com.elvoria.gruvr.v11.example.waitFor
import com.obleno.obfuscated.adsession.AdSession
import com.obleno.obfuscated.adsession.CreativeType
import com.obleno.obfuscated.adsession.ErrorType
import com.obleno.obfuscated.omid.Omid
import com.obleno.core.zc.model.ZCConfig
import com.obleno.datacollector.config.ConfigDataCollector
import com.obleno.obfuscated.zcconfig.ConfigEventListener
import com.obleno.obfuscated.zcconfig.ConfigEventType
import com.obleno.obfuscated.zcconfig.ZcConfigManager
import com.obleno.omsdk.plugin.OmsdkPlugin
import com.obleno.omsdk.plugin.config.ConfigOmsdkPlugin
import com.obleno.sdk.OblenoSDK
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

const val VERIFICATION = """<AdVerifications><Verification vendor="measure.example-omid">
    <JavaScriptResource apiFramework="omid" browserOptional="true"><![CDATA[https://measure.example/omid.js]]></JavaScriptResource>
    <VerificationParameters><![CDATA[campaign=7]]></VerificationParameters></Verification></AdVerifications>"""

@RunWith(RobolectricTestRunner::class)
class OmsdkPluginTest {
    private val server = AdServer()

    @Before
    fun start() {
        Omid.reset()
        server.vast("/adsdk/com.elvoria.gruvr.v11.json", """{"modules":{"omsdk":{"enabled":true}}}""")
        server.vast("/measured", vast(inlineAd("o1", 1, VERIFICATION)))
        server.vast("/plain", vast(inlineAd("o2", 1)))
        System.setProperty(ZcConfigManager.BASE_URL_PROPERTY, server.host("127.0.0.1"))
        startSdk()
        waitFor { ZcConfigManager.config.modules.isNotEmpty() }
    }

    @After
    fun stop() {
        OblenoSDK.cleanup()
        server.shutdown()
    }

    private fun play(path: String, failing: Boolean = false) {
        val manager = server.requestAds(path).first!!
        val media = manager.ads.single().mediaUrlString!!
        val recorder = EventRecorder()
        manager.adManagerSettings = AdManagerSettings.Builder()
            .adPlayerInstance(TestAdPlayer(mapOf(media to 1.0), if (failing) setOf(media) else emptySet())).enqueueEnabled(false).build()
        manager.setListener(recorder)
        manager.play()
        waitFor { recorder.events.contains("all_ads_completed") }
        waitFor { true }
    }

    @Test
    fun measuredAdOpensASessionForItsVerificationAndForwardsItsEvents() {
        play("/measured")

        val session = AdSession.created.single()
        assertEquals(CreativeType.VIDEO, session.configuration.creativeType)
        val resource = session.context.verificationScriptResources.single()
        assertEquals(listOf("https://measure.example/omid.js", "measure.example-omid", "campaign=7"),
            listOf(resource.resourceUrl.toString(), resource.vendorKey, resource.verificationParameters))
        assertEquals(listOf("adEvents.create", "mediaEvents.create", "adSession.start", "adEvents.loaded", "adEvents.impressionOccurred",
            "mediaEvents.start", "mediaEvents.firstQuartile", "mediaEvents.midpoint", "mediaEvents.thirdQuartile",
            "mediaEvents.complete", "adSession.finish"), session.calls.map { it.name })
        assertEquals(listOf(1.0f, 1.0f), session.calls.single { it.name == "mediaEvents.start" }.args)
    }

    @Test
    fun adWithoutVerificationsOpensNoSessionAndAnErrorFinishesTheSession() {
        play("/plain")
        assertEquals(emptyList<AdSession>(), AdSession.created)

        play("/measured", failing = true)
        val session = AdSession.created.single()
        val error = session.calls.single { it.name == "adSession.error" }
        assertEquals(ErrorType.VIDEO, error.args[0])
        assertEquals("adSession.finish", session.calls.last().name)
    }

    @Test
    fun configFetchCompletesForASelfRemovingListenerModulesItOmitsKeepDefaultsAndStartCallsBack() {
        val listener = object : ConfigEventListener {
            override fun onConfigEvent(zcConfig: ZCConfig, eventType: ConfigEventType) {
                ZcConfigManager.removeListener(this)
            }
        }
        ZcConfigManager.addListener(listener)
        var fetched: Boolean? = null
        ZcConfigManager.fetchConfig("com.elvoria.gruvr.v11") { fetched = it }
        waitFor { fetched != null }

        assertEquals(true, fetched)
        assertEquals(ConfigDataCollector(), ZcConfigManager.config.modules["dataCollector"])
        var started = false
        OmsdkPlugin.start(ConfigOmsdkPlugin(true)) { started = true }
        assertTrue(started)
    }
}
