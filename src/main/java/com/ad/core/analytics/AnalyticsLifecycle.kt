package com.ad.core.analytics

import java.util.UUID

/**
 * Custom analytics data paired with a unique id.
 */
internal data class AnalyticsLifecycle(
    val customData: AnalyticsCustomData?,
    val id: String = UUID.randomUUID().toString()
)
