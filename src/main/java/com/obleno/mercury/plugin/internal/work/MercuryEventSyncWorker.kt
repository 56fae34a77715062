package com.obleno.mercury.plugin.internal.work

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.obleno.mercury.plugin.internal.db.MercuryEvent
import com.obleno.mercury.plugin.internal.db.MercuryEventDatabase
import com.obleno.obfuscated.http.HttpPostSubmitter
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends the stored Mercury events to the endpoint, [BATCH] at a time, and deletes what was sent. One POST body:
 * `{"events":[{"uuid", "eventType", "payload": <the event record>, "clientFields": <its client fields>}, …]}`.
 */
class MercuryEventSyncWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val endpoint = inputData.getString("mercury_endpoint") ?: return Result.failure()
        val dao = MercuryEventDatabase.getInstance(applicationContext).mercuryEventDao()
        while (true) {
            val events = dao.getEvents(BATCH)
            if (events.isEmpty()) return Result.success()
            val sent = HttpPostSubmitter().submitPost(endpoint, mapOf("Content-Type" to "application/json"), body(events))
            if (!sent) return Result.retry()
            dao.delete(*events.toTypedArray())
        }
    }

    private fun body(events: List<MercuryEvent>): ByteArray = JSONObject().put("events", JSONArray(events.map { event ->
        JSONObject()
            .put("uuid", event.uuid)
            .put("eventType", event.eventType)
            .put("payload", JSONObject(String(event.payload)))
            .put("clientFields", JSONObject(String(event.clientFields)))
    })).toString().toByteArray()

    private companion object {
        const val BATCH = 100
    }
}
