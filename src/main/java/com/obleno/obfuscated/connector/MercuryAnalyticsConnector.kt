/*
 * Receives analytics events, turns each into Mercury event records off the caller's thread, and
 * hands them to a batcher. onLog launches processEvent in the connector's own coroutine context,
 * and onSend only asks the batcher to schedule a sync. One set of client fields, built from the
 * first mapped event, is shared by every record created from the same analytics event.
 */
package com.obleno.obfuscated.connector

import com.ad.core.analytics.AnalyticsConnector
import com.ad.core.analytics.AnalyticsEvent
import com.obleno.mercury.plugin.internal.db.MercuryEvent
import com.obleno.obfuscated.ad.toMercuryEvent
import com.obleno.obfuscated.events.EventMapper
import com.obleno.obfuscated.events.MercuryEventBatcher
import com.obleno.obfuscated.logging.Logger
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MercuryAnalyticsConnector(
    dependencies: Dependencies,
    private val eventScheduler: MercuryEventBatcher,
    private val mapper : EventMapper,
    override val coroutineContext: CoroutineContext
) : AnalyticsConnector, CoroutineScope {


    override fun onLog(analyticsEvent: AnalyticsEvent) {
        launch {
            processEvent(analyticsEvent)
        }
    }

    override fun onSend() {
        eventScheduler.scheduleSync()
    }

    private fun processEvent(analyticsEvent: AnalyticsEvent) {
        try {
            val events = mapper.mapEvents(analyticsEvent)
            // An analytics event that maps to nothing is dropped here, which also keeps first()
            // below from throwing on an empty list.
            if (events.isEmpty()) return

            val firstEvent = events.first()
            val clientFields = mapper.createClientFields(analyticsEvent, firstEvent)
            val parsedPayloads = events.map { event ->
                val mercuryEvent = event.toMercuryEvent()
                MercuryEvent(0, UUID.randomUUID().toString(), "sxmp_pax_beta1_media_ad_lifecycle", mercuryEvent.toByteArray(), clientFields.toByteArray())
            }
            eventScheduler.addEvents(parsedPayloads)
        } catch (e: Exception) {
            // Any mapping or serialisation error is logged and swallowed, so a bad event loses
            // only its own records and the launched coroutine does not fail.
            Logger.logError("MercuryAnalyticsConnect", "error while mapping analytics event", e)
        }
    }


}
