package com.obleno.interactivead.internal.model

import com.obleno.interactivead.internal.action.Action

/** The key of a tracking event in an interactive ad's `trackingEvents` and `notifications`. */
interface InteractiveTrackingKey {
    fun key(): String
}

enum class DetectionResult(private val key: String) : InteractiveTrackingKey {
    DETECTED("detected"),
    NOT_DETECTED("notDetected"),
    ERROR("error"),
    NO_SPEECH("noSpeech");

    override fun key(): String = key
}

/** An interactive detector's or action's data: its params, and the tracking URLs and notifications by tracking key. */
class MethodTypeData(
    val id: Action.ActionId,
    val params: Any?,
    val trackingEvents: Map<String, List<String>> = emptyMap(),
    val notifications: Map<String, NotificationData>? = null
)

data class NotificationData(val title: String, val text: String, val bigIconURL: String?)

interface DetectorParams {
    val initialInactivityTimeInMillis: Long
}

data class SpeechParams(
    override val initialInactivityTimeInMillis: Long,
    val language: String?,
    val extendableTimeInMillis: Long,
    val variableListening: Boolean,
    val silenceDuration: Long?,
    val triggerKeyword: List<String>?,
    val multipleKeywords: List<KeywordSet>?,
    val vibrate: Boolean?,
    val silenceStartPosition: Long?
) : DetectorParams

/** Keywords whose match is detection [id]. */
data class KeywordSet(val id: Int, val triggerKeyword: List<String>)

data class ShakeParams(override val initialInactivityTimeInMillis: Long, val vibrate: Boolean?) : DetectorParams

data class TapTapParams(override val initialInactivityTimeInMillis: Long, val vibrate: Boolean?) : DetectorParams

data class InAppNotificationParams(
    override val initialInactivityTimeInMillis: Long,
    val vibrate: Boolean?,
    val layout: InAppLayout,
    val title: InAppTitle?,
    val media: InAppMedia?,
    val inAppText: InAppText?,
    val buttons: List<InAppButton>
) : DetectorParams

data class InAppLayout(
    val backdropColor: String,
    val backdropAlpha: Double,
    val backgroundColor: String,
    val alpha: Double,
    val borderColor: String,
    val borderWidth: Double?,
    val roundCorners: Double
)

data class InAppTitle(val text: String?, val color: String)

data class InAppMedia(val url: String?)

data class InAppText(val content: String?, val size: Double, val color: String, val alignment: String?)

/** A dialog button; a click is detection [id], and runs [actionType] when it has one. */
data class InAppButton(val id: Int, val text: String?, val color: String, val actionType: MethodTypeData?)

/** [mediaFileDuration] in milliseconds. */
data class PlayMediaFileParams(val mediaFile: String?, val mediaFileDuration: Long, val interactiveInfo: String?)
