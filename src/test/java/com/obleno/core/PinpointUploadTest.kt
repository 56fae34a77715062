package com.obleno.core

import androidx.test.core.app.ApplicationProvider
import com.ad.core.AdRuntime
import com.ad.core.AdServer
import com.ad.core.startSdk
import com.ad.core.analytics.AnalyticsCollector.Level
import com.ad.core.analytics.AnalyticsEvent
import com.elvoria.gruvr.v11.example.waitFor
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import com.obleno.core.analytics.internal.UploadAnalyticsWorker
import com.obleno.obfuscated.config.OblenoRuntime
import com.obleno.obfuscated.zcconfig.ZcConfigManager
import com.obleno.sdk.OblenoSDK
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

const val CONFIG_PATH = "/adsdk/com.elvoria.gruvr.v11.json"

fun zcConfig(level: String = "info", batchSize: Int = 4) = """{"general":{"location":{"enabled":true,"maxPrecisionDecimals":2}},
  "analytics":{"defaultLevel":"$level","categories":{"TEST":{"level":"error","excludeIds":["test-excluded"]}},
  "connectors":{"pinpoint":{"projectId":"p1","accessKey":"AK","secretAccessKey":"SK","region":"us-east-1","batchSize":$batchSize,"minimumSendInterval":600}}}}"""

@RunWith(RobolectricTestRunner::class)
class PinpointUploadTest {
    private val server = AdServer()

    @After
    fun stop() {
        OblenoSDK.cleanup()
        server.shutdown()
    }

    private fun start() {
        System.setProperty(ZcConfigManager.BASE_URL_PROPERTY, server.host("127.0.0.1"))
        System.setProperty("obleno.pinpoint.baseUrl", server.host("127.0.0.1"))
        startSdk()
        waitFor { server.paths(CONFIG_PATH).isNotEmpty() && ZcConfigManager.config.analytics.connectors.isNotEmpty() }
    }

    private fun hmac(key: ByteArray, data: String) = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data.toByteArray())
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    @Test
    fun configuredPinpointConnectorUploadsOneSignedBatchOfTheAllowedEvents() {
        server.vast(CONFIG_PATH, zcConfig())
        server.responses["/v1/apps/p1/events"] = { MockResponse().setBody("""{"Results":{}}""") }
        start()

        AdRuntime.analytics!!.log(AnalyticsEvent("test-info", "TEST", Level.INFO, mapOf("a" to 1)))
        AdRuntime.analytics!!.log(AnalyticsEvent("test-excluded", "TEST", Level.ERROR, mapOf()))
        AdRuntime.analytics!!.log(AnalyticsEvent("test-error", "TEST", Level.ERROR, mapOf("b" to "x"), mapOf("c" to true)))
        AdRuntime.analytics!!.log(AnalyticsEvent("other-info", "OTHER", Level.INFO, mapOf()))

        waitFor(20) { server.paths("/v1/").isNotEmpty() }
        val request = server.requests.single { it.path == "/v1/apps/p1/events" }
        val body = request.body.readUtf8()
        val batch = JSONObject(body).getJSONObject("BatchItem")
        val endpointId = batch.keys().next()
        val events = batch.getJSONObject(endpointId).getJSONObject("Events")
        val byType = events.keys().asSequence().map { events.getJSONObject(it) }.associateBy { it.getString("EventType") }
        assertEquals(setOf("_session.start", "zc-load-ok", "test-error", "other-info"), byType.keys)
        assertEquals("x", byType.getValue("test-error").getJSONObject("Attributes").getString("b"))
        assertEquals("true", byType.getValue("test-error").getJSONObject("Attributes").getString("c"))
        assertEquals(endpointId, batch.getJSONObject(endpointId).getJSONObject("Endpoint").getJSONObject("User").getString("UserId"))

        // the signature a Pinpoint server computes for this request
        val amzDate = request.getHeader("X-Amz-Date")!!
        val scope = "${amzDate.take(8)}/us-east-1/mobiletargeting/aws4_request"
        val sha = { data: ByteArray -> hex(MessageDigest.getInstance("SHA-256").digest(data)) }
        val canonical = "POST\n/v1/apps/p1/events\n\ncontent-type:application/json\nhost:${request.getHeader("Host")}\n" +
            "x-amz-date:$amzDate\n\ncontent-type;host;x-amz-date\n${sha(body.toByteArray())}"
        val key = listOf(amzDate.take(8), "us-east-1", "mobiletargeting", "aws4_request").fold("AWS4SK".toByteArray(), ::hmac)
        val signature = hex(hmac(key, "AWS4-HMAC-SHA256\n$amzDate\n$scope\n${sha(canonical.toByteArray())}"))
        assertEquals("AWS4-HMAC-SHA256 Credential=AK/$scope, SignedHeaders=content-type;host;x-amz-date, Signature=$signature",
            request.getHeader("Authorization"))
    }

    private fun log(count: Int) = repeat(count) { AdRuntime.analytics!!.log(AnalyticsEvent("e$it", "OTHER", Level.INFO, mapOf())) }

    private fun storedTasks() = OblenoRuntime.database!!.query("SELECT COUNT(*) FROM AWSPinpointTask", null).use { it.moveToFirst(); it.getInt(0) }

    private fun works(state: WorkInfo.State) =
        WorkManager.getInstance(ApplicationProvider.getApplicationContext()).getWorkInfos(
            WorkQuery.Builder.fromTags(listOf(UploadAnalyticsWorker::class.java.name)).addStates(listOf(state)).build()).get()

    @Test
    fun failedUploadIsRetriedAndRejectedOneDropped() {
        server.vast(CONFIG_PATH, zcConfig())
        var status = 500
        server.responses["/v1/apps/p1/events"] = { MockResponse().setResponseCode(status) }
        start()

        log(2)
        waitFor(20) { works(WorkInfo.State.ENQUEUED).any { it.runAttemptCount == 1 } }
        assertEquals(1, storedTasks())

        status = 400
        log(4)
        waitFor(20) { works(WorkInfo.State.FAILED).isNotEmpty() }
        assertEquals(2, server.paths("/v1/").size)
        assertEquals(1, storedTasks())
    }

    @Test
    fun badConfigKeepsTheStandingOne() {
        server.vast(CONFIG_PATH, zcConfig())
        start()
        val standing = ZcConfigManager.config
        server.vast(CONFIG_PATH, """{"analytics":{"defaultLevel":"loud"}}""")

        var answer: Boolean? = null
        ZcConfigManager.fetchConfig("com.elvoria.gruvr.v11") { answer = it }
        waitFor { answer != null }

        assertEquals(false, answer)
        assertEquals(standing, ZcConfigManager.config)
    }
}
