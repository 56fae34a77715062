package com.ad.core.analytics

import java.util.UUID

/**
 * Custom analytics data paired with a unique id.
 */
data class AnalyticsLifecycle(
    val customData: AnalyticsCustomData?,
    val lifecycleId: String = UUID.randomUUID().toString()
)
