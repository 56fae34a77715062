package com.obleno.core.zc.internal

import com.ad.core.analytics.AnalyticsCollector
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.ToJson

/** Reads and writes analytics levels as their raw values ("none", "error", "info"). */
class AnalyticsLevelMoshiAdapter {
    @ToJson
    fun toJson(level: AnalyticsCollector.Level): String = level.rawValue

    @FromJson
    fun fromJson(value: String): AnalyticsCollector.Level =
        AnalyticsCollector.Level.values().firstOrNull { it.rawValue.equals(value, ignoreCase = true) }
            ?: throw JsonDataException("Unknown analytics level: $value")
}
