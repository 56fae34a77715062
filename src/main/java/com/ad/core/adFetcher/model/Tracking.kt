/*
 * Holds one tracking beacon URL with its raw event name and offset strings, and turns those
 * strings into typed values when asked. eventType maps the event name onto EventType through each
 * constant's toStringValue spelling, and offsetType turns the offset into a Time or Percent value
 * using the imported string parsers.
 */
package com.ad.core.adFetcher.model

import com.obleno.obfuscated.ad.parseToDurationInDouble
import com.obleno.obfuscated.ad.parseToPercentInDouble

/**
 * Indicates that a tracking event has occurred.
 * @param value the tracking beacon to load when the event occurs.
 * @param event the type of the event.
 * @param offset the time at which the creative should have been tracked or the percentile of the video when appropriate.
 */
data class Tracking(
    var value: String = "",
    var event: String? = null,
    var offset: String? = null,
    override var xmlString: String? = null
) : VastDataClassInterface {

    enum class EventType {
        UNKNOWN,
        MUTE,
        UNMUTE,
        PAUSE,
        RESUME,
        REWIND,
        SKIP,
        PLAYER_EXPAND,
        PLAYER_COLLAPSE,
        NOT_USED,
        LOADED,
        START,
        FIRST_QUARTILE,
        MIDPOINT,
        THIRD_QUARTILE,
        COMPLETE,
        PROGRESS,
        CLOSE_LINEAR,
        CREATIVE_VIEW,
        ACCEPT_INVITATION,
        AD_EXPAND,
        AD_COLLAPSE,
        MINIMIZE,
        CLOSE,
        OVERLAY_VIEW_DURATION,
        OTHER_AD_INTERACTION;

        /**
         * Gives the camelCase spelling that eventType matches against; because the when is
         * exhaustive, any new constant must also get an entry here or the code won't compile.
         */
        fun toStringValue() =
            when (this) {
                UNKNOWN -> "unknown"
                MUTE -> "mute"
                UNMUTE -> "unmute"
                PAUSE -> "pause"
                RESUME -> "resume"
                REWIND -> "rewind"
                SKIP -> "skip"
                PLAYER_EXPAND -> "playerExpand"
                PLAYER_COLLAPSE -> "playerCollapse"
                NOT_USED -> "notUsed"
                LOADED -> "loaded"
                START -> "start"
                FIRST_QUARTILE -> "firstQuartile"
                MIDPOINT -> "midpoint"
                THIRD_QUARTILE -> "thirdQuartile"
                COMPLETE -> "complete"
                PROGRESS -> "progress"
                CLOSE_LINEAR -> "closeLinear"
                CREATIVE_VIEW -> "creativeView"
                ACCEPT_INVITATION -> "acceptInvitation"
                AD_EXPAND -> "adExpand"
                AD_COLLAPSE -> "adCollapse"
                MINIMIZE -> "minimize"
                CLOSE -> "close"
                OVERLAY_VIEW_DURATION -> "overlayViewDuration"
                OTHER_AD_INTERACTION -> "otherAdInteraction"
            }
    }

    /**
     * rawValue carries each metric's camelCase name.
     */
    enum class MetricType(val rawValue: String) {
        LINEAR_AD_METRIC("linear"),
        NONLINEAR_AD_METRIC("nonLinear"),
        COMPANION_AD_METRIC("companion")
    }

    /**
     * Time wraps the duration parser's result and Percent wraps the percent parser's result, so
     * callers must check the subclass to know how to read value.
     */
    sealed class OffsetType(var value: Double) {
        class Time(value: Double) : OffsetType(value)
        class Percent(value: Double) : OffsetType(value)
    }

    fun eventType(): EventType? {
        // A missing event name gives null rather than UNKNOWN.
        val raw = event ?: return null
        // Scans every constant, ignoring case, so "FirstQuartile" yields FIRST_QUARTILE; an
        // unmatched name also gives null.
        return EventType.values().firstOrNull { it.toStringValue().equals(raw, ignoreCase = true) }
    }

    // A time offset is tried first, then a percentage.
    fun offsetType(): OffsetType? =
        offset?.let {
            // Percent is tried only when the duration parser returns null; a null offset, or one
            // neither parser accepts, gives null.
            it.parseToDurationInDouble()?.let { seconds -> OffsetType.Time(seconds) }
                    ?: it.parseToPercentInDouble()?.let { percent ->
                        OffsetType.Percent(percent)
                    }
        }
}
