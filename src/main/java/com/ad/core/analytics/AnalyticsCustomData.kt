/*
 * Wraps an optional map of custom analytics parameters, which may be null.
 */
package com.ad.core.analytics

data class AnalyticsCustomData (
    val params: Map<String, Any>?
)
