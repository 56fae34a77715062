/*
 * Stand-alone helpers with no shared state: they pull click and verification data from ad models,
 * edit URLs and Uris, parse VAST time, percent and boolean strings, convert units, report why a
 * View cannot be seen, decode Base64 and gzip, and copy an AdLifecycleEvent into its protobuf
 * message. Most catch failures and return null or the input unchanged rather than throw.
 */
package com.obleno.obfuscated.ad

import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.util.Log
import android.view.View
import com.ad.core.adFetcher.model.Ad
import com.obleno.mercury.events.proto.SxmpPaxBeta1MediaAdLifecycleEvent
import com.obleno.mercury.plugin.internal.db.MercuryEvent
import com.obleno.mercury.plugin.internal.db.MercuryEventDao
import com.obleno.obfuscated.events.AdLifecycleEvent
import java.io.PrintWriter
import java.io.StringWriter
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.zip.GZIPInputStream
import kotlin.math.max
import kotlin.math.min

internal fun logError(message: String, exception: Exception) {
    Log.e("OMIDLIB", message, exception)
}

internal fun CharSequence?.isNullOrBlank(): Boolean = this == null || this.isBlank()

/**
 * Returns the block from the first case-insensitive opening AdVerifications Extension tag through
 * the first closing tag after it; 12 is the length of "</Extension>", so the closing tag is
 * included. If the opening tag is absent, substring gets -1 and the exception turns into null.
 */
internal fun String.getExtensionStringForAdVerifications(): String? {
    return try {
        substring(
            startIndex = indexOf(string = "<Extension type=\"AdVerifications\"", ignoreCase = true),
            endIndex = indexOf(string = "</Extension>", startIndex = indexOf(string = "<Extension type=\"AdVerifications\"", ignoreCase = true), ignoreCase = true) + 12
        )
    } catch (exception: Exception) {
        null
    }
}

/**
 * Inline creative tracking values come first, then each wrapper ad's creatives in order. Null
 * values are dropped and duplicates kept, so the result is empty rather than null when nothing is
 * found.
 */
internal fun AdInfo.getClickTrackingUrls(): List<String> {
    val result = mutableListOf<String>()
    this.creative?.let { adInfoCreative ->
        adInfoCreative.linear?.videoClicks?.clickTrackingList
            ?.mapNotNull { clickTracking -> clickTracking.value }
            ?.let { adInfoCreativeVideoClickClickTrackingList ->
                result.addAll(adInfoCreativeVideoClickClickTrackingList)
            }
    }

    this.ads?.forEach { adInfoAd ->
        adInfoAd.wrapper?.creatives?.forEach { adInfoAdWrapperCreative ->
            adInfoAdWrapperCreative.linear?.videoClicks?.clickTrackingList
                ?.mapNotNull { clickTracking -> clickTracking.value }
                ?.let { adInfoAdWrapperCreativeLinearVideoClickClickTrackingList ->
                    result.addAll(adInfoAdWrapperCreativeLinearVideoClickClickTrackingList)
                }
        }
    }

    return result.toList()
}

internal fun AdInfo.getClickThroughUrl(): String? {
    this.creative?.linear?.videoClicks?.clickThrough?.let {
        return it.value
    }
    return null
}

/**
 * The ad's own type wins. Otherwise the interface properties (not the extension functions above)
 * decide: any click-through or click-tracking URL means VIDEO, else AUDIO.
 */
internal fun resolveAdType(adBase: AdInfo): Ad.AdType {
    adBase.ad?.adTypeEnumValue()?.let {
        return it
    }
    return if (adBase.clickThroughUrl != null || adBase.clickTrackingUrls.isNotEmpty()) {
        Ad.AdType.VIDEO
    } else {
        Ad.AdType.AUDIO
    }
}

internal fun appendQueryParams(urlString: String, queryParams: String): String {
    if (urlString.isEmpty() || queryParams.isEmpty()) {
        return urlString
    }
    return try {
        val url = URL(urlString)
        val query = url.query
        val stringBuilder = StringBuilder(urlString)
        stringBuilder.append(
            if (!query.isNullOrEmpty())
                stringBuilder.substring(stringBuilder.length - 1).equals("&", true).let {
                    if (it) "" else "&"
                }
            else stringBuilder.substring(stringBuilder.length - 1).equals("?", true).let {
                if (it) "" else "?"
            }
        ).append(queryParams)
        stringBuilder.toString()
    } catch (exception: Exception) {
        urlString
    }
}

/**
 * Appends text to the Uri's string form and parses it again, so the text can extend the path or
 * query.
 */
internal fun Uri.appendString(customString: String): Uri {
    if (customString.isEmpty()) {
        return this
    }
    return try {
        Uri.parse("$this$customString")
    } catch (exception: Exception) {
        this
    }
}

/**
 * Rebuilds the query in its original order, swapping in the new value for key, or adding key at
 * the end if it was absent. Names repeated in the query keep only their first value: "?a=1&a=2"
 * becomes "?a=1".
 */
internal fun Uri.addUriParameter(key: String, newValue: String): Uri {
    if (key.isEmpty() || newValue.isEmpty()) {
        return this
    }

    val params = this.queryParameterNames
    val builder = this.buildUpon().clearQuery()
    var replaced = false

    for (paramName in params) {
        val curValue = if (paramName == key) newValue else this.getQueryParameter(paramName)
        builder.appendQueryParameter(paramName, curValue)
        if (paramName == key) {
            replaced = true
        }
    }

    if (!replaced) {
        builder.appendQueryParameter(key, newValue)
    }
    return builder.build()
}

/**
 * Accumulates like Horner's rule: "01:02:03.5" gives 1, then 1*60+2=62, then 62*60+3.5=3723.5.
 * Each part may be fractional. Hours are unbounded, but minutes and seconds must be below 60.
 */
internal fun String.parseToDurationInDouble(): Double? {
    // Trim the string
    val trimString = trim()

    val parts: List<String> = trimString.split(':')
    if(parts.count() != 3) {
        return null
    }

    var secondsDouble = 0.0

    for ((index, item) in parts.withIndex()) {
        val itemDouble = item.toDoubleOrNull() ?: return null

        // Negative values are invalid
        if (itemDouble < 0) {
            return null
        }

        // Minutes and seconds should be less than 60
        if ((index == 1 || index == 2) && itemDouble >= 60) {
            return null
        }

        secondsDouble = (secondsDouble*60) + itemDouble
    }
    return secondsDouble
}

internal fun String.toBooleanPermissive(): Boolean {
    // Trim the string
    val trimString = trim()

    // Identify the boolean value of the string representation
    return trimString.equals("true", true) ||
            trimString.equals("yes", true) ||
            trimString.equals("1", true)
}

// Parses a percent string into a double.
// If invalid, it will return null
internal fun String.parseToPercentInDouble(): Double? {
    // Trim the string
    val trimString = trim()

    // Accepts only a number followed by one trailing '%': "25.5%" gives 25.5, while "25%x" and "%"
    // give null. The result is not clamped.
    val parts: List<String> = trimString.split('%')

    if(parts.count() != 2) { return null }

    if(parts[1] != "") { return null }

    return parts[0].toDoubleOrNull()
}

// Helper function to resolve an offset string to seconds using the duration as base.
internal fun resolvePercentOffset(offset: String?, duration: Double?): Double? {
    if (duration != null && offset != null && offset.contains("%")) {
        return try {
            val percent = offset.substring(0, offset.indexOf("%")).toDouble()
            duration * percent.coerceAtLeast(0.0).coerceAtMost(100.0) / 100.0
        } catch (e: Exception) { null }
    }
    return null
}


// Helper function to parse clock format times into seconds passed as double.
// Invalid formats return null.
// Valid clock format "00:00:00[.000]"
internal fun String?.parseClockTime(): Double? {
    // Only a non-null receiver reaches the parse, and that branch always returns, so the trailing
    // null serves null input. Missing parts throw inside the try and yield null; parts beyond the
    // third are ignored.
    if (this != null) {
        // Split at ":" to get each digit -> should be 3 digits
        val digits = this.split(":")
        var milliseconds = 0
        return try {
            val hours = digits[0].toInt()
            val minutes = digits[1].toInt()
            // Split to get seconds + milliseconds
            val seconds = if(digits[2].contains('.')) digits[2].split(".") else listOf(digits[2])
            val sec = seconds[0].toInt()
            if (seconds.size == 2) {
                // The digits after '.' are read as a whole millisecond count: "00:01:05.250" gives
                // 65250 ms, which is 65.25 s.
                milliseconds = seconds[1].toInt()
            }
            // if any of the picked values is invalid, we consider all as invalid.
            val isNotValid = (sec > 60) || (minutes > 60) || (hours > 60)
            // Make sure values are within expected ranges
            if (!isNotValid) {
                (sec.toLong() + minutes * 60 + hours * 3600)
                    .toDouble().times(1000)
                    .plus(milliseconds)
                    .div(1000)
            }else {
                null
            }

        } catch (e: Exception) {
            null
        }
    }
    return null
}

// Counts the events stored for the given list of Mercury events.
internal fun MercuryEventDao.countStoredEvents(events: Collection<MercuryEvent>): Int {
    // Each event type is queried once however often it repeats. The DAO counts of all stored
    // events of those types are summed, not just the passed events.
    return events.map { mercAdLifeEvent -> mercAdLifeEvent.eventType }.distinct().map { eventType ->
        countEventsOfType(eventType)
    }.sum()
}

/**
 * Returns the first reason found, checking window attachment before visibility. Returns null only
 * for a visible view with non-zero alpha.
 */
internal fun getViewabilityBlocker(target: View) : String? {
    // isAttachedToWindow needs API 19, so older devices skip that check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        if (!target.isAttachedToWindow) return "notAttached"
    }
    return when (target.visibility) {
        View.VISIBLE -> {
            if (target.alpha == 0f) "viewAlphaZero" else null
        }
        View.INVISIBLE -> "viewInvisible"
        View.GONE -> "viewGone"
        else -> "viewNotVisible"
    }
}

// Rounds the value to the given number of decimal places
internal fun Double.roundToDecimals(decimals: Int): Double {
    val validDecimals = max(0, decimals)
    // Negative decimals become 0. BigDecimal(double) keeps the exact binary value, so 2.675 rounds
    // to 2.67. NaN or infinity makes the constructor throw.
    return BigDecimal(this).setScale(validDecimals, RoundingMode.HALF_UP).toDouble()
}

/**
 * Truncates toward zero: 1.9999 s becomes 1999 ms.
 */
internal fun Double.secondsToMillis() = (this * 1000).toLong()

internal fun Long.millisToSeconds(): Double {
        return this.toDouble() / 1000.0
    }

internal fun Date.toIso8601(): String? =
    try {
        // A new formatter per call means none is shared between threads. In UTC the XXX offset
        // prints "Z".
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(this)
    } catch (e: Exception) {
        null
    }

internal fun Exception.stackTraceString(): String {
    val errors = StringWriter()
    this.printStackTrace(PrintWriter(errors))
    return errors.toString()
}

internal fun String.decodeB64(): String? =
    try {
        // Invalid Base64 throws IllegalArgumentException, giving null. Malformed UTF-8 is
        // replaced, not rejected.
        String(Base64.decode(this, Base64.DEFAULT), Charsets.UTF_8)
    } catch (e: IllegalArgumentException) {
        null
    }

/**
 * The two limits may come in either order. For 15.clampLong(10, 0), the bounds are 0 and 10 and
 * the result is 10.
 */
internal fun Long.clampLong(value: Long, limitA: Long): Long {
    val lowerLimit = min(value, limitA)
    val upperLimit = max(value, limitA)

    return when {
        this < lowerLimit -> lowerLimit
        this > upperLimit -> upperLimit
        else -> this
    }
}

internal fun Context.dpToPx(dp: Int): Int {
    val density = resources.displayMetrics.density
    // Truncates: 3 dp at density 2.625 is 7.875, giving 7.
    return (dp.toFloat() * density).toInt()
}

/** Decodes the received [ByteArray] into a unzipped [String] */
internal fun ByteArray.unGzip(): String? {
    // Empty input returns before any stream is opened. Corrupt gzip data throws and yields null,
    // and use closes the reader either way.
    if (this.isEmpty()) {
        return null
    }
    return try {
        GZIPInputStream(this.inputStream(), this.size).bufferedReader().use { it.readText() }
    } catch (exception: Exception) {
        null
    }
}

// Helper function to serialize an [AdLifecycleEvent] into a mercury event
internal fun AdLifecycleEvent.toMercuryEvent(): SxmpPaxBeta1MediaAdLifecycleEvent {
    // Lowercasing with Locale.ROOT keeps the event name stable under any device locale.
    val adLifeCycleEventBuilder = SxmpPaxBeta1MediaAdLifecycleEvent.newBuilder()
        // Required fields
        .setEvent(
            (this.event.name).lowercase(Locale.ROOT)
        )
        .setAdPlayerName(this.adPlayerName)
        .setBackground(this.background)

    // optional fields
    this.publisherAppBundle?.let {
        adLifeCycleEventBuilder.publisherAppBundle = it
    }
    this.correlationId?.let {
        adLifeCycleEventBuilder.correlationId = it
    }
    this.creativeId?.let {
        adLifeCycleEventBuilder.creativeId = it
    }
    this.lineId?.let {
        adLifeCycleEventBuilder.lineId = it
    }
    this.adType?.let {
        adLifeCycleEventBuilder.adType = it
    }
    this.secondaryEvent?.let {
        adLifeCycleEventBuilder.secondaryEvent = it
    }
    this.adServer?.let {
        adLifeCycleEventBuilder.adServer = it
    }
    this.triggerAction?.let {
        adLifeCycleEventBuilder.triggerAction = it
    }
    this.transactionId?.let {
        adLifeCycleEventBuilder.transactionId = it
    }
    this.skipOffset?.let {
        adLifeCycleEventBuilder.skipOffset = it
    }
    this.podMaxDuration?.let {
        adLifeCycleEventBuilder.podMaxDuration = it
    }
    this.podSequence?.let {
        adLifeCycleEventBuilder.podSequence = it
    }
    this.podAdResponseCount?.let {
        adLifeCycleEventBuilder.podAdResponseCount = it
    }
    this.networkType?.let {
        adLifeCycleEventBuilder.networkType = it
    }
    this.meta?.let { metaMap ->
        adLifeCycleEventBuilder.putAllMeta(metaMap)
    }
    this.breakMaxAds?.let {
        adLifeCycleEventBuilder.breakMaxAds = it
    }
    this.assetWidth?.let {
        adLifeCycleEventBuilder.assetWidth = it
    }
    this.assetHeight?.let {
        adLifeCycleEventBuilder.assetHeight = it
    }

    return adLifeCycleEventBuilder.build()
}
