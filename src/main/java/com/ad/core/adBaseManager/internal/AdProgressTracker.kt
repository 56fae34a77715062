package com.ad.core.adBaseManager.internal

import com.ad.core.adBaseManager.AdEvent
import com.ad.core.adFetcher.model.Tracking
import com.obleno.obfuscated.ad.AdInfo

/**
 * Tracks the playback positions of an ad and reports which of them have been reached.
 */
internal class AdProgressTracker {
    /**
     * positions stays sorted by whenToFire. An index of -1 means nothing has fired yet.
     */
    private var positions = AdEvent.Type.Position.defaultPositions()
    private var lastFiredIndex = -1

    /**
     * Collects all progress positions that were reached between lastFiredIndex
     * and the current position. Returns the collected positions for dispatching.
     */
    fun collectReachedPositions(currentTime: Double): List<AdEvent.Type.Position>? {
        // Positions are only re-checked once playback passes the last fired position. A time equal
        // to it returns null.
        if (lastFiredIndex >= 0 && currentTime <= positions[lastFiredIndex].whenToFire) {
            return null
        }

        val oldIndex = lastFiredIndex
        // This walks over every position reached so far, so a jump forward returns all skipped
        // positions in firing order.
        while (lastFiredIndex + 1 < positions.size &&
            positions[lastFiredIndex + 1].whenToFire <= currentTime
        ) {
            lastFiredIndex++
        }

        return if (oldIndex != lastFiredIndex) {
            // The result is a view of positions, not a copy.
            positions.subList(oldIndex + 1, lastFiredIndex + 1)
        } else {
            null
        }
    }

    /**
     * Collects positions up to the given position from the current position.
     */
    fun collectPositionsUpTo(newPosition: AdEvent.Type.Position): List<AdEvent.Type.Position>? {
        val newIndex = positions.indexOf(newPosition)
        // An unknown or already passed position returns null, so the index never moves backward.
        if (newIndex == -1 || lastFiredIndex >= newIndex) return null

        val startIndex = lastFiredIndex + 1
        lastFiredIndex = newIndex
        return positions.subList(startIndex, newIndex + 1)
    }

    fun reset() {
        positions = AdEvent.Type.Position.defaultPositions()
        lastFiredIndex = -1
    }

    /**
     * Updates positions by merging tracking-based progress positions.
     */
    fun addTrackingPositions(ad: AdInfo, duration: Double) {
        val trackings = ad.getTrackingByType(
            event = Tracking.EventType.PROGRESS,
            metricType = Tracking.MetricType.LINEAR_AD_METRIC
        )
        if (trackings.isEmpty()) return

        val progressPositions = trackings.mapNotNull { tracking ->
            when (val offset = tracking.offsetType()) {
                is Tracking.OffsetType.Time -> {
                    if (duration > 0) AdEvent.Type.Position.Progress(offset.value / duration)
                    else null
                }
                is Tracking.OffsetType.Percent ->
                    AdEvent.Type.Position.Progress(offset.value / 100.0)
                else -> null
            }
        }

        mergeProgressPositions(progressPositions)
    }

    /**
     * Merges new positions into the positions list and re-sorts it by firing time.
     * Progress positions are only added when they lie between 0.0 and 1.0.
     */
    private fun mergeProgressPositions(newPositions: List<AdEvent.Type.Position>) {
        val filtered = newPositions.filter { pos ->
            pos !is AdEvent.Type.Position.Progress || pos.position in 0.0..1.0
        }
        // Duplicates are kept. Merging is meant to happen before progress is collected, since the
        // index refers to the old order.
        val merged = (positions + filtered).sortedBy { it.whenToFire }
        positions = merged
    }
}
