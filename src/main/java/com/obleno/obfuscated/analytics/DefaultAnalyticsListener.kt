package com.obleno.obfuscated.analytics

import com.ad.core.analytics.AnalyticsConnector
import com.ad.core.analytics.AnalyticsEvent
import com.ad.core.analytics.AnalyticsListener
import java.util.concurrent.CopyOnWriteArrayList

class DefaultAnalyticsListener : AnalyticsListener {
    private val connectors = CopyOnWriteArrayList<AnalyticsConnector>()

    override fun add(connector: AnalyticsConnector) {
        connectors.addIfAbsent(connector)
    }

    // a connector sends what it holds before it goes
    override fun remove(connector: AnalyticsConnector) {
        connector.onSend()
        connectors.remove(connector)
    }

    override fun log(analyticsEvent: AnalyticsEvent) {
        connectors.forEach { it.onLog(analyticsEvent) }
    }
}
