package com.obleno.datacollector.config

import com.obleno.obfuscated.ad.ModuleConfig

enum class DataFormatEnum { JSON, PROTOBUF }

/** The data collector module's ZC config: where its data goes, and which endpoints are on. */
data class ConfigDataCollector(
    override val enabled: Boolean = false,
    val baseURL: String? = null,
    val endpoints: ConfigEndpoints = ConfigEndpoints()
) : ModuleConfig

data class ConfigEndpoints(
    val profile: ConfigProfile = ConfigProfile(),
    val tracking: ConfigTracking = ConfigTracking(),
    val dynamic: ConfigDynamic = ConfigDynamic()
)

data class ConfigProfile(val enabled: Boolean = false, val dataFormat: DataFormatEnum = DataFormatEnum.JSON)

/** Location fixes; [minUploadInterval] in seconds. */
data class ConfigTracking(
    val enabled: Boolean = false,
    val dataFormat: DataFormatEnum = DataFormatEnum.JSON,
    val minUploadInterval: Double = 60.0
)

/** Sensor sample windows of [collectDuration] seconds every [cycleInterval] seconds. */
data class ConfigDynamic(
    val enabled: Boolean = false,
    val dataFormat: DataFormatEnum = DataFormatEnum.JSON,
    val maxUploadSamplesCount: Int = 100,
    val collectDuration: Double = 5.0,
    val cycleInterval: Double = 60.0,
    val accelerometer: ConfigSensor = ConfigSensor(),
    val gyroscope: ConfigSensor = ConfigSensor()
)

/** A sensor's sampling frequency in Hz; 0 is off. */
data class ConfigSensor(val frequency: Int = 0)
