/*
 * Receives logged analytics events through onLog and a separate send signal.
 */
package com.ad.core.analytics

interface AnalyticsConnector {
    fun onLog(analyticsEvent: AnalyticsEvent)
    fun onSend()
}
