package com.obleno.obfuscated.macro

import com.ad.core.macro.MacroContext
import com.obleno.obfuscated.ad.toIso8601
import java.net.URLEncoder
import java.util.Date
import java.util.Locale
import kotlin.random.Random

/**
 * Replaces the VAST 4.1 macros of a URL with the values of a [MacroContext], percent-encoded as UTF-8.
 * A macro without a value gets VAST's "unknown" value, -1.
 */
object MacroUrlBuilder {
    private const val UNKNOWN = "-1"

    fun build(url: String, macroContext: MacroContext?): String {
        val context = macroContext ?: MacroContext()
        val values: Map<String, String?> = mapOf(
            "TIMESTAMP" to (context.timestamp ?: Date()).toIso8601(),
            "CACHEBUSTING" to (context.cacheBusting ?: Random.nextInt(10_000_000, 100_000_000)).toString(),
            "CONTENTPLAYHEAD" to context.contentPlayHead?.let(::playHead),
            "MEDIAPLAYHEAD" to context.mediaPlayHead?.let(::playHead),
            "ADPLAYHEAD" to context.adPlayHead?.let(::playHead),
            "BREAKPOSITION" to context.breakPosition?.rawValue?.toString(),
            "BLOCKEDADCATEGORIES" to context.blockedAdCategories?.joinToString(","),
            "ADCOUNT" to context.adCount?.toString(),
            "TRANSACTIONID" to context.transactionId,
            "ADTYPE" to context.adType?.rawValue,
            "IFA" to context.ifa,
            "IFATYPE" to context.ifaType,
            "CLIENTUA" to context.clientUA,
            "DEVICEUA" to context.deviceUA,
            "SERVERSIDE" to context.serverSide?.rawValue?.toString(),
            "APPBUNDLE" to context.appBundle,
            "VASTVERSIONS" to context.vastVersions?.joinToString(",") { it.rawValue.toString() },
            "PLAYERCAPABILITIES" to context.playerCapabilities?.joinToString(",") { it.rawValue },
            "PLAYERSTATE" to context.playerState?.joinToString(",") { it.rawValue },
            "ASSETURI" to context.assetUri,
            "ADSERVINGID" to context.adServingId,
            "ERRORCODE" to context.errorCode?.toInt()?.toString(),
            "LIMITADTRACKING" to context.limitAdTracking?.let { if (it) "1" else "0" }
        )
        var result = url
        for ((macro, value) in values) {
            result = result.replace("[$macro]", URLEncoder.encode(value ?: UNKNOWN, "UTF-8"))
        }
        return result
    }

    // HH:MM:SS.mmm
    private fun playHead(seconds: Double): String {
        val millis = (seconds * 1000).toLong()
        return String.format(Locale.US, "%02d:%02d:%02d.%03d", millis / 3_600_000, millis / 60_000 % 60, millis / 1000 % 60, millis % 1000)
    }
}
