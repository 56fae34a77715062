/*
 * Creates a new session with a random id and an ISO 8601 start time on construction, and records
 * it in shared preferences while reading back the session stored there earlier. That earlier
 * session becomes the subject of the stop event, whose stop time is the current session's start
 * time.
 */
package com.obleno.core.analytics.internal

import android.content.Context

import com.ad.core.AdRuntime
import com.ad.core.analytics.AnalyticsCollector
import com.ad.core.analytics.AnalyticsEvent
import com.obleno.core.analytics.internal.model.request.Session
import com.obleno.obfuscated.ad.toIso8601

import java.util.Date
import java.util.UUID

class SessionTracker {
	val currentSession: Session
	private var previousSession: Session? = null

	/**
	 * currentSession must be assigned before restorePreviousSession runs, because that method
	 * reads it.
	 */
	init {
		// create a new session
		currentSession = Session(
			id = UUID.randomUUID().toString(),
			startTimestamp = Date().toIso8601()
		)

		// update shared preferences to store latest session
		restorePreviousSession()
	}

	private fun restorePreviousSession() {
		AdRuntime.appContext?.let { ctx ->
			val sharedPref = ctx.getSharedPreferences("session_shared_prefs", Context.MODE_PRIVATE)
			val previousSessionId = sharedPref.getString("previous_session_id", null)
			previousSessionId?.let {
				previousSession = Session(
					id = it,
					startTimestamp = sharedPref.getString("previous_session_timestamp", ""),
					stopTimestamp = currentSession.startTimestamp
				)
			}

			// Overwriting both keys means the next SessionTracker sees this session as its
			// previous one.
			sharedPref.edit().putString("previous_session_id", currentSession.id).apply()
			sharedPref.edit().putString("previous_session_timestamp", currentSession.startTimestamp).apply()
		}
	}

	fun createStartEvent(): AnalyticsEvent {
		return AnalyticsEvent("_session.start", "session", AnalyticsCollector.Level.INFO, emptyMap())
	}

	/**
	 * Returns null when no previous session was restored, for example on first launch or when
	 * appContext was null.
	 */
	fun createStopEvent(): AnalyticsEvent? {
		// skip creating session stop event on first launch as there is no stored session in shared preferences for the first time
		return previousSession?.let { session ->
			val attributes = mutableMapOf<String, String>()
			// A missing timestamp becomes an empty string, so every attribute value is non-null.
			attributes["startTimestamp"] = session.startTimestamp ?: ""
			attributes["stopTimestamp"] = currentSession.startTimestamp ?: ""
			attributes["sessionId"] = session.id

			return AnalyticsEvent("_session.stop", "session", AnalyticsCollector.Level.INFO, attributes)
		}
	}

} // SessionTracker
