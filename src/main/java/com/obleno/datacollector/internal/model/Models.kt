package com.obleno.datacollector.internal.model

import okio.ByteString

// The bodies the data collector posts; the property names are the JSON keys.

data class PrivacyRegulationsModel(val gdprConsentValue: String, val ccpaConsentValue: String)

data class HeaderFieldsModel(
    val listenerID: String,
    val limitAdTracking: Boolean,
    val playerID: String,
    val installationID: String,
    val schemaVersion: Int,
    val clientVersion: String,
    val timestamp: Long,
    val privacyRegulations: PrivacyRegulationsModel
)

data class CarrierModel(val name: String, val isoCountryCode: String, val mobileNetworkCode: String?)

data class LocaleModel(val displayName: String, val language: String, val country: String, val currency: String, val dst: Int, val timezone: String)

data class GpsModel(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,
    val speed: Double,
    val timestamp: Long,
    val horizontalAccuracy: Double,
    val verticalAccuracy: Double?,
    val locationProvider: String?,
    val placemarks: List<String>?
)

data class TrackingEndpointModel(val headers: HeaderFieldsModel, val gps: GpsModel) {
    /** The PROTOBUF body. */
    val protoStructure: ByteString? get() = protoMessage(this)
}

data class ProfileEndpointModel(
    val headers: HeaderFieldsModel,
    val packageName: String?,
    val clientVersion: String?,
    val deviceName: String?,
    val freeStorageBytes: Long?,
    val batteryPercent: Int?,
    val bluetoothEnabled: Boolean?,
    val wifiEnabled: Boolean?,
    val carrier: CarrierModel?,
    val locale: LocaleModel,
    val screenBrightness: Float?,
    val device: String,
    val audioOutput: String?,
    val microphoneAuthorized: Boolean?,
    val model: String,
    val manufacturer: String,
    val board: String,
    val brand: String,
    val product: String,
    val osVersion: String,
    val sensors: List<String>?,
    val advertisingId: String?
) {
    /** The PROTOBUF body. */
    val protoStructure: ByteString? get() = protoMessage(this)
}

data class DynamicEndpointModel(
    val adId: String?,
    val limitAdTracking: Boolean,
    val startTime: Long,
    val accelerometer: List<SensorDataModel>?,
    val gyroscope: List<SensorDataModel>?
)

data class SensorDataModel(val x: Double, val y: Double, val z: Double, val timestamp: Long, val isSimulated: Boolean, val accuracy: Int)
