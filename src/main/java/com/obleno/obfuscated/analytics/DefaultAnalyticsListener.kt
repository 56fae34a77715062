package com.obleno.obfuscated.analytics

import com.ad.core.analytics.AnalyticsConnector
import com.ad.core.analytics.AnalyticsEvent
import com.ad.core.analytics.AnalyticsListener2
import java.util.concurrent.CopyOnWriteArrayList

class DefaultAnalyticsListener : AnalyticsListener2 {
    private val connectors = CopyOnWriteArrayList<AnalyticsConnector>()

    override fun add(connector: AnalyticsConnector) {
        connectors.addIfAbsent(connector)
    }

    override fun remove(connector: AnalyticsConnector) {
        connectors.remove(connector)
    }

    override fun log(analyticsEvent: AnalyticsEvent) {
        connectors.forEach { it.onLog(analyticsEvent) }
    }
}
