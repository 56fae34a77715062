package com.ad.core.analytics

/**
 * Collects the SDK's analytics events and hands each to its connectors.
 */
interface AnalyticsListener : AnalyticsCollector {
    fun log(analyticsEvent: AnalyticsEvent)
}
