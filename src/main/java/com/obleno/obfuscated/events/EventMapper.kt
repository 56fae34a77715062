package com.obleno.obfuscated.events

import android.content.Context
import android.os.Build
import com.ad.core.analytics.AnalyticsEvent
import com.obleno.obfuscated.network.DeviceNetworkObserver
import org.json.JSONObject

/** Turns the SDK's analytics events into Mercury ad lifecycle events. */
internal class EventMapper(
    private val context: Context,
    private val networkObserver: DeviceNetworkObserver,
    private val eventTranslator: EventTranslator
) {
    fun mapEvents(analyticsEvent: AnalyticsEvent): List<AdLifecycleEvent> {
        val type = eventTranslator.translate(analyticsEvent.id) ?: return emptyList()
        val params = analyticsEvent.params
        fun string(key: String) = params[key]?.toString()
        fun int(key: String) = (params[key] as? Number)?.toInt()
        return listOf(AdLifecycleEvent(
            createdTimeInMs = System.currentTimeMillis(),
            background = params["appState"] == "bg",
            adServer = string("adSystem"),
            lineId = null,
            creativeId = string("creativeId"),
            networkType = networkObserver.networkType,
            adType = string("adType"),
            triggerAction = null,
            event = type,
            secondaryEvent = string("event"),
            breakMaxAds = null,
            correlationId = string("adsLifecycleId"),
            transactionId = string("transactionId"),
            meta = analyticsEvent.customParams?.mapValues { it.value.toString() },
            publisherAppBundle = context.packageName,
            adPlayerName = AD_PLAYER_NAME,
            assetWidth = int("width"),
            assetHeight = int("height"),
            skipOffset = int("skipOffset"),
            podMaxDuration = null,
            podSequence = int("adSequence"),
            podAdResponseCount = int("adCount"),
            volume = (params["volume"] as? Number)?.toFloat(),
            rewardTokenId = null
        ))
    }

    /** The client's fields, as JSON: the app, the device, and the analytics event the record came from. */
    fun createClientFields(analyticsEvent: AnalyticsEvent, firstEvent: AdLifecycleEvent): String = JSONObject()
        .put("appBundle", firstEvent.publisherAppBundle)
        .put("platform", "android")
        .put("osVersion", Build.VERSION.RELEASE)
        .put("deviceModel", Build.MODEL)
        .put("analyticsEventId", analyticsEvent.id)
        .put("analyticsCategory", analyticsEvent.category)
        .put("timestamp", analyticsEvent.timestamp)
        .toString()

    private companion object {
        const val AD_PLAYER_NAME = "obleno-android"
    }
}
