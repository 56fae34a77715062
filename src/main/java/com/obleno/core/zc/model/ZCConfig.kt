package com.obleno.core.zc.model

import com.ad.core.analytics.AnalyticsCollector

/**
 * The SDK's remote ("zero config") configuration: general settings, the modules' configs by module name,
 * and the analytics levels and connectors.
 */
data class ZCConfig(
    val general: ZCConfigGeneral = ZCConfigGeneral(),
    var modules: Map<String, Any?> = emptyMap(),
    val analytics: ZCAnalytics = ZCAnalytics()
)

data class ZCConfigGeneral(
    val location: ZCConfigLocation = ZCConfigLocation(),
    val motionActivity: ZCConfigMotionActivity = ZCConfigMotionActivity()
)

data class ZCConfigLocation(val enabled: Boolean = false, val maxPrecisionDecimals: Int = 3)

data class ZCConfigMotionActivity(val maxNumberOfActivities: Int = 10)

data class ZCAnalytics(
    val defaultLevel: AnalyticsCollector.Level = AnalyticsCollector.Level.INFO,
    val categories: Map<String, ZCAnalyticsCategory> = emptyMap(),
    val connectors: Map<String, ZCAnalyticsConnector> = emptyMap()
)

/** The analytics level of an event category, and the event ids it leaves out. */
data class ZCAnalyticsCategory(val level: AnalyticsCollector.Level? = null, val excludeIds: List<String> = emptyList())

data class ZCAnalyticsConnector(
    val projectId: String? = null,
    val accessKey: String? = null,
    val secretAccessKey: String? = null,
    val region: String? = null,
    val batchSize: Int? = null,
    val minimumSendInterval: Double? = null
)
