package com.obleno.datacollector

import android.Manifest
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import androidx.test.core.app.ApplicationProvider
import com.ad.core.AdServer
import com.ad.core.startSdk
import com.elvoria.gruvr.v11.example.waitFor
import com.obleno.obfuscated.zcconfig.ZcConfigManager
import com.obleno.sdk.OblenoSDK
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class DataCollectorTest {
    private val server = AdServer()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val locations = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)

    @After
    fun stop() {
        OblenoSDK.cleanup()
        server.shutdown()
    }

    private fun start(enabled: Boolean, profileFormat: String = "JSON") {
        listOf("profile", "tracking", "dynamic").forEach { server.responses["/collector/$it"] = { MockResponse() } }
        server.vast("/adsdk/com.elvoria.gruvr.v11.json", """{"general":{"location":{"enabled":true,"maxPrecisionDecimals":2}},
            "modules":{"dataCollector":{"enabled":true,"baseURL":"PIXEL_HOST/collector","endpoints":{
              "profile":{"enabled":$enabled,"dataFormat":"$profileFormat"},"tracking":{"enabled":$enabled,"minUploadInterval":1},
              "dynamic":{"enabled":$enabled,"maxUploadSamplesCount":3,"collectDuration":30,"cycleInterval":60,"accelerometer":{"frequency":50}}}}}}""")
        System.setProperty(ZcConfigManager.BASE_URL_PROPERTY, server.host("127.0.0.1"))
        shadowOf(sensors).addSensor(accelerometer)
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        startSdk()
        waitFor { server.paths("/adsdk/").isNotEmpty() && ZcConfigManager.config.modules.isNotEmpty() }
    }

    private fun fix() = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 44.058173
        longitude = -121.315310
        altitude = 1100.0
        accuracy = 5f
        time = 1_765_400_000_000
    }

    private fun body(path: String) = JSONObject(server.requests.first { it.path == path }.body.readUtf8())

    @Test
    fun enabledEndpointsReceiveTheProfileALocationFixAndASensorWindow() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        start(enabled = true)

        waitFor { server.paths("/collector/profile").isNotEmpty() }
        val profileRequest = server.requests.first { it.path == "/collector/profile" }
        assertEquals("2", profileRequest.getHeader("SchemaVersion"))
        val profile = body("/collector/profile")
        assertEquals("com.elvoria.gruvr.v11", profile.getString("packageName"))
        assertEquals("1.0:1", profile.getString("clientVersion"))
        assertEquals("notApplicable", profile.getJSONObject("headers").getJSONObject("privacyRegulations").getString("gdprConsentValue"))

        waitFor { shadowOf(sensors).listeners.isNotEmpty() }
        repeat(3) { shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(0.1f, 9.8f, it.toFloat())).setTimestamp(it + 1L).build()) }
        waitFor { server.paths("/collector/dynamic").isNotEmpty() }
        val samples = body("/collector/dynamic").getJSONArray("accelerometer")
        assertEquals(3, samples.length())
        assertEquals(9.8, samples.getJSONObject(0).getDouble("y"), 0.001)

        shadowOf(locations).simulateLocation(fix())
        waitFor { server.paths("/collector/tracking").isNotEmpty() }
        val gps = body("/collector/tracking").getJSONObject("gps")
        assertEquals(listOf(44.06, -121.32), listOf(gps.getDouble("latitude"), gps.getDouble("longitude")))
        assertEquals("1---", server.requests.first { it.path == "/collector/tracking" }.getHeader("CCPAConsentValue"))
    }

    @Test
    fun protobufProfileIsItsFieldsNumberedInOrder() {
        start(enabled = true, profileFormat = "PROTOBUF")
        waitFor { server.paths("/collector/profile").isNotEmpty() }
        val body = String(server.requests.first { it.path == "/collector/profile" }.body.readByteArray(), Charsets.ISO_8859_1)
        // field 1 the headers message, field 2 the package name (21 bytes)
        assertEquals('\u000A', body[0])
        assertTrue(body.contains("\u0012\u0015com.elvoria.gruvr.v11"))
    }

    @Test
    fun disabledEndpointsAndADeniedLocationPermissionSendNothing() {
        start(enabled = false)
        shadowOf(locations).simulateLocation(fix())
        Thread.sleep(500)
        waitFor { true }
        assertEquals(emptyList<String>(), server.paths("/collector/"))

        OblenoSDK.cleanup()
        start(enabled = true)
        waitFor { server.paths("/collector/profile").isNotEmpty() }
        shadowOf(locations).simulateLocation(fix())
        Thread.sleep(500)
        waitFor { true }
        assertEquals(emptyList<String>(), server.paths("/collector/tracking"))
    }
}
