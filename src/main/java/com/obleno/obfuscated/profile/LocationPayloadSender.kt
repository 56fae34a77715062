package com.obleno.obfuscated.profile

import android.location.Location
import android.os.Build
import com.ad.core.AdRuntime
import com.obleno.datacollector.config.DataFormatEnum
import com.obleno.datacollector.internal.model.GpsModel
import com.obleno.datacollector.internal.model.HeaderFieldsModel
import com.obleno.datacollector.internal.model.PrivacyRegulationsModel
import com.obleno.datacollector.internal.model.TrackingEndpointModel
import com.obleno.obfuscated.config.OblenoRuntime
import com.obleno.obfuscated.ad.roundToDecimals
import com.obleno.obfuscated.zcconfig.ZcConfigManager
import com.obleno.obfuscated.logging.Logger
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LocationPayloadSender(
    private val listenerId: String?,
    private val limitAdTracking: Boolean,
    private val location: Location,
    private val maxPrecisionDecimals: Int,
    private val dataFormat: DataFormatEnum,
    private val callback: (success: Boolean, headers: Map<String, String>, body: ByteArray) -> Unit
) {
    suspend fun send() {
        try {
            val result = withContext(Dispatchers.IO) {
                val oblenoVersion = try {
                    val cls = Class.forName("com.obleno.sdk.BuildConfig")
                    cls.getDeclaredField("VERSION_NAME").get(null) as? String
                } catch (_: Exception) {
                    null
                } ?: try {
                    val cls = Class.forName("com.ad.core.BuildConfig")
                    cls.getDeclaredField("VERSION_NAME").get(null) as? String
                } catch (_: Exception) {
                    null
                } ?: "UNKNOWN"
                val timestamp = System.currentTimeMillis()
                val gdprConsentValue = OblenoRuntime.gdprConsent.rawValue
                val ccpaConsentValue = OblenoRuntime.ccpaConfig.stringValue()
                val playerId = OblenoRuntime.playerId ?: "UNKNOWN"
                val installationId = ZcConfigManager.instance.installationId ?: ""
                val headersMap: Map<String, String> = mapOf(
                    "ListenerID" to (listenerId ?: ""),
                    "LimitAdTracking" to limitAdTracking.toString(),
                    "PlayerID" to playerId,
                    "InstallationID" to installationId,
                    "SchemaVersion" to "2",
                    "ClientVersion" to oblenoVersion,
                    "Timestamp" to timestamp.toString(),
                    "GDPRConsentValue" to gdprConsentValue,
                    "CCPAConsentValue" to ccpaConsentValue,
                    "Content-Type" to if (dataFormat == DataFormatEnum.PROTOBUF) "application/x-protobuf" else "application/json"
                )
                val privacyRegulationsModel = PrivacyRegulationsModel(gdprConsentValue, ccpaConsentValue)
                val headersModel = HeaderFieldsModel(
                    listenerID = listenerId ?: "",
                    limitAdTracking = limitAdTracking,
                    playerID = playerId,
                    installationID = installationId,
                    schemaVersion = 2,
                    clientVersion = oblenoVersion,
                    timestamp = timestamp,
                    privacyRegulations = privacyRegulationsModel
                )
                val context = AdRuntime.instance.appContext
                val verticalAccuracyMeters = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasVerticalAccuracy()) {
                    location.verticalAccuracyMeters.toDouble()
                } else null
                val placemarks = context?.let { ctx ->
                    DeviceDataCollector.instance.getGeocodedPlacemarks(ctx, location)
                }
                val gpsModel = GpsModel(
                    latitude = location.latitude.roundToDecimals(maxPrecisionDecimals),
                    longitude = location.longitude.roundToDecimals(maxPrecisionDecimals),
                    altitude = location.altitude.roundToDecimals(maxPrecisionDecimals),
                    speed = location.speed.toDouble(),
                    timestamp = location.time,
                    horizontalAccuracy = location.accuracy.toDouble(),
                    verticalAccuracy = verticalAccuracyMeters,
                    locationProvider = location.provider,
                    placemarks = placemarks
                )
                val trackingModel = TrackingEndpointModel(headers = headersModel, gps = gpsModel)
                val bodyBytes = when (dataFormat) {
                    DataFormatEnum.JSON -> {
                        val jsonAdapter = LocationTracker.trackingModelJsonAdapter
                        jsonAdapter.toJson(trackingModel).toByteArray(Charsets.UTF_8)
                    }
                    DataFormatEnum.PROTOBUF -> trackingModel.protoStructure?.toByteArray() ?: "".toByteArray()
                }
                headersMap to bodyBytes
            }
            callback(true, result.first, result.second)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Logger.e("LocationPayloadSender", "The tracking payload could not be built", e)
            callback(false, emptyMap(), byteArrayOf())
        }
    }
}
