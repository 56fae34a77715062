/*
 * Buffers analytics events that pass category and level filters, then hands each batch to
 * WorkManager for upload. onLog queues an event. The first event in an empty buffer schedules a
 * flush after minimumSendInterval seconds, and reaching batchSize flushes at once. flushEvents
 * cancels any pending flush and drains the buffer. On an IO coroutine it then serializes the batch
 * to JSON, stores it as a task row under a fresh UUID, and enqueues UploadAnalyticsWorker with
 * that UUID, the pinpoint connector settings and the current session. Without a WorkManager, onLog
 * drops every event.
 */
package com.obleno.core.analytics.internal

import android.content.Context
import android.os.Handler
import android.os.Looper

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.ad.core.AdRuntime
import com.ad.core.analytics.AnalyticsConnector
import com.ad.core.analytics.AnalyticsEvent
import com.obleno.core.analytics.internal.model.AWSPinpointTask
import com.obleno.core.zc.model.ZCAnalytics
import com.obleno.obfuscated.config.OblenoRuntime
import com.obleno.obfuscated.logging.Logger
import com.obleno.obfuscated.ad.secondsToMillis
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * This class collects analytics and buffer the events to send later;
 */
class AWSPinpointConnector(private val zcAnalytics: ZCAnalytics) : AnalyticsConnector {
	/**
	 * These defaults are overwritten in init by the pinpoint connector settings when present.
	 */
	private var batchSize: Int = 10
	private var minimumSendInterval: Double = 30.0

	/**
	 * Upload work runs only while a network connection is available.
	 */
	private val constraints = Constraints.Builder()
		.setRequiredNetworkType(NetworkType.CONNECTED).build()

	private val moshi = Moshi.Builder().build()
	private val handler = Handler(Looper.getMainLooper())
	/**
	 * A single Runnable instance lets removeCallbacks cancel the delayed flush that onLog
	 * scheduled.
	 */
	private val flushRunnable = Runnable {
		flushEvents()
	}

	private val eventList = CopyOnWriteArrayList<AnalyticsEvent>()

	val sessionTracker = SessionTracker()

	private var workManager: WorkManager? = null

	private fun getWorkManager(ctx: Context): WorkManager? {
		return try {
			// getInstance throws IllegalStateException when WorkManager has not been initialized;
			// this method turns that into null.
			WorkManager.getInstance(ctx)
		} catch (e: IllegalStateException) {
			Logger.logError("AWSPinpointConnector", "WorkManager is not initialized.")
			null
		}
	}

	init {
		batchSize = zcAnalytics.connectors["pinpoint"]?.batchSize ?: 10
		minimumSendInterval = zcAnalytics.connectors["pinpoint"]?.minimumSendInterval
			?: 30.0

		// With no appContext, workManager stays null and onLog discards all events.
		AdRuntime.appContext?.let {
			workManager = getWorkManager(it)
		}

		// Runs after workManager is set, because onLog drops events while it is null; the start
		// event is queued before the previous session's stop event.
		onLog(sessionTracker.createStartEvent())
		sessionTracker.createStopEvent()?.also {
			onLog(it)
		}
	}

	private fun flushEvents() {
		// Cancels the timer so a pending delayed flush does not send a second, empty batch.
		handler.removeCallbacks(flushRunnable)
		// Copying and clearing under the same lock as onLog's add puts events that arrive during
		// the flush into the next batch.
		val eventsToSend = synchronized(eventList) { eventList.toMutableList().also { eventList.clear() } }
		// taken now: the SDK's cleanup drops it while the batch is on its way
		val database = OblenoRuntime.database

		CoroutineScope(Dispatchers.IO).launch {
			val workUUID = UUID.randomUUID()

			// If serialization fails, the payload is null but the task is still stored and the
			// work is still enqueued.
			val eventListJson = try {
				val eventListAdapter: JsonAdapter<List<AnalyticsEvent>> = moshi.adapter(
					Types.newParameterizedType(List::class.java, AnalyticsEvent::class.java)
				)

				eventListAdapter.toJson(eventsToSend)
			} catch (e: Exception) {
				null
			}

			database?.let { db ->
				val task = AWSPinpointTask(
					uuid = workUUID.toString(),
					payload = eventListJson
				)
				// The payload lives in the database; the worker's input Data carries only its
				// UUID, the connector settings and the session.
				db.analyticsDao.insert(task)
			}

			val connector = zcAnalytics.connectors["pinpoint"]

			val data = Data.Builder().apply {
				putString("work_uuid", workUUID.toString())
				putString("pinpoint_project_id", connector?.projectId)
				putString("pinpoint_access_key", connector?.accessKey)
				putString("pinpoint_secret_access_key", connector?.secretAccessKey)
				putString("pinpoint_region", connector?.region)
				putString("current_session_id", sessionTracker.currentSession.id)
				putString("current_session_start_timestamp", sessionTracker.currentSession.startTimestamp)
			}.build()

			val workRequest = OneTimeWorkRequest.Builder(UploadAnalyticsWorker::class.java)
				.setConstraints(constraints)
				.setInputData(data).build()

			workManager?.enqueue(workRequest)
		}
	}

	private fun isEventAllowed(event: AnalyticsEvent): Boolean {
		// Session start and stop events bypass all category and level filtering.
		if (event.id == "_session.start" || event.id == "_session.stop") {
			return true
		}

		// find this event if registered as a rule
		var level = zcAnalytics.defaultLevel
		val eventExcludeList = mutableListOf<String>()
		// Categories match case-insensitively; with several matches, the last level set wins and
		// the exclusion lists are combined.
		zcAnalytics.categories.forEach { (key, value) ->
			if (key.equals(event.category, ignoreCase = true)) {
				level = value.level ?: level // update default level if a level is specified for this category
				eventExcludeList.addAll(value.excludeIds) // append to exclude this event
			}
		}

		// An event is kept when level.compare(event.level) is zero or positive and its id is not
		// excluded.
		val isEventAllowed = level.compare(event.level) >= 0

		return isEventAllowed && !eventExcludeList.contains(event.id)
	}

	override fun onLog(analyticsEvent: AnalyticsEvent) {
		Logger.logInfo("AWSPinpointConnector", "analyticsEvent = $analyticsEvent, eventList.size = ${eventList.size}")

		if (workManager == null || !isEventAllowed(event = analyticsEvent)) {
			return
		}

		synchronized(eventList) { eventList.add(analyticsEvent) }
		// With the defaults, the first event schedules a flush in 30 s (30000 ms), and the tenth
		// event flushes at once.
		if (eventList.size == 1) {
			handler.postDelayed(flushRunnable, minimumSendInterval.secondsToMillis())
		} else if (eventList.size == batchSize) {
			flushEvents()
		}
	}

	/**
	 * Flushes even an empty buffer, which still produces a task row and a work request.
	 */
	override fun onSend() {
		flushEvents()
	}
} // AWSPinpointConnector
