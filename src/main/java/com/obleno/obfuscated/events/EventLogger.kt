package com.obleno.obfuscated.events

import com.ad.core.AdRuntime
import com.ad.core.analytics.AnalyticsCollector
import com.ad.core.analytics.AnalyticsEvent
import com.ad.core.utils.phone.SDKError
import com.obleno.obfuscated.logging.Logger

/** Reports the data collector's uploads to the SDK's analytics, as ZcConfigManager reports its loads. */
internal object EventLogger {
    object UploadReporter {
        /** The data collector's key in the ZC config's modules, and its module name. */
        fun getModuleId(): String = "dataCollector"

        fun reportStart(endpoint: String) = report("collector-request", AnalyticsCollector.Level.INFO, endpoint, null)

        fun reportOk(endpoint: String) = report("collector-ok", AnalyticsCollector.Level.INFO, endpoint, null)

        fun reportError(errorCode: SDKError.SDKErrorCode?, endpoint: String) =
            report("collector-error", AnalyticsCollector.Level.ERROR, endpoint, errorCode ?: SDKError.SDKErrorCode.UNDEFINED)

        private fun report(id: String, level: AnalyticsCollector.Level, endpoint: String, errorCode: SDKError.SDKErrorCode?) {
            Logger.log("Collector", "$id: $endpoint${errorCode?.let { " ($it)" } ?: ""}")
            val params = mutableMapOf<String, Any>("endpoint" to endpoint)
            errorCode?.let { params["error"] = it.rawValue.toString() }
            AdRuntime.analytics?.log(AnalyticsEvent(id, "COLLECTOR", level, params))
        }
    }
}
