package com.obleno.datacollector

import com.obleno.datacollector.config.ConfigDataCollector
import com.obleno.obfuscated.ad.AnalyticsPlugin
import com.obleno.obfuscated.ad.ModuleConfig
import com.obleno.obfuscated.events.EventLogger
import com.obleno.obfuscated.profile.LocationTracker
import com.obleno.obfuscated.profile.ProfileManager
import com.obleno.obfuscated.profile.SensorCollector

/** The data collector module: uploads the device profile once per start, and follows location fixes and sensors. */
object DataCollectorPlugin : AnalyticsPlugin<ConfigDataCollector> {
    override val name: String get() = EventLogger.UploadReporter.getModuleId()
    override val configClass = ConfigDataCollector::class
    override val defaultConfig: ModuleConfig get() = ConfigDataCollector()

    // held here: the ZC config keeps its listeners weakly
    private var profileManager: ProfileManager? = null
    private var locationTracker: LocationTracker? = null
    private var sensorCollector: SensorCollector? = null

    override fun normalize(config: Any): ModuleConfig = config as? ConfigDataCollector ?: ConfigDataCollector()

    override fun start(config: ModuleConfig, callback: () -> Unit) {
        if (profileManager != null) return
        val collectorConfig = config as ConfigDataCollector
        profileManager = ProfileManager().also {
            it.start(collectorConfig)
            it.sendSilently()
        }
        locationTracker = LocationTracker().also { it.startTracking(collectorConfig) }
        sensorCollector = SensorCollector().also { it.start(collectorConfig) }
        callback()
    }

    override fun shutdown() {
        profileManager?.stop()
        locationTracker?.stopTracking()
        sensorCollector?.stop()
        profileManager = null
        locationTracker = null
        sensorCollector = null
    }
}
