/*
 * Tracks ad playback time by checking the player's reported time against device uptime since an
 * anchor, less the time spent paused. anchorTiming sets the start once, pause and resume add up
 * the paused time, and commitPosition folds a finished segment into the total. currentPosition
 * does the cross-check and resets and re-anchors when the two clocks drift apart. A main-thread
 * ticker set going by start calls it every second.
 */
package com.ad.core.adBaseManager.internal

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.ad.core.adBaseManager.AdPlayer
import java.lang.ref.WeakReference

internal class PlaybackTimer(private val player: AdPlayer?) {
    private val handler: Handler = Handler(Looper.getMainLooper())
    private var startPosition: Double? = null

    // Device uptime in seconds
    private var startWallTime: Double? = null
    private var pausedAt: Double? = null
    private var playedDuration: Double = 0.0
    private var pausedDuration: Double = 0.0
    private var pauseCount: Int = 0

    interface TimeListener {
        fun onTimeAdvanced(position: Double)
    }

    /**
     * Held weakly so the timer does not keep the listener alive.
     */
    private var listener: WeakReference<TimeListener>? = null
    fun setListener(listener: TimeListener) {
        this.listener = WeakReference(listener)
    }

    /**
     * Only the first call after reset or commit takes effect. Subtracting position from both
     * clocks makes elapsed time already include it. With no player, the player-side start is zero.
     */
    fun anchorTiming(position: Double) {
        if (startPosition != null || startWallTime != null) {
            return
        }

        if (player != null) {
            startPosition = player.currentTime - position
            startWallTime = nowSeconds() - position
        } else {
            startPosition = 0.0
            startWallTime = nowSeconds()
        }
    }

    fun reset() {
        startPosition = null
        startWallTime = null
        pausedAt = null
        playedDuration = 0.0
        pausedDuration = 0.0
        pauseCount = 0
    }

    /**
     * Adds the player's progress since the anchor to playedDuration and clears the anchor, so the
     * next anchorTiming starts a new segment.
     */
    fun commitPosition() {
        if (startPosition != null && startWallTime != null) {
            val playerPosition = player?.currentTime ?: startPosition!!
            playedDuration += playerPosition - startPosition!!
            pausedDuration = 0.0
            startPosition = null
            startWallTime = null
            pauseCount = 0
        }
    }

    fun currentPosition(): Double {
        val beginPosition: Double? = startPosition
        val playerPosition: Double? = player?.currentTime
        val beginWallTime: Double? = startWallTime
        val pauseStartTime: Double? = pausedAt
        val wallTime: Double = nowSeconds()
        var played: Double = playedDuration
        var paused: Double = pausedDuration

        if (beginWallTime != null) {
            played += wallTime - beginWallTime

            if (pauseStartTime != null) {
                paused += wallTime - pauseStartTime
            }
        }

        if (beginPosition != null && (playerPosition != null || player == null)) {
            val finalPosition = (playerPosition ?: (played - paused)) - beginPosition
            // Example: after two pauses the tolerance is 0.8 s, so a 1 s gap between player time
            // and paused-adjusted wall time causes a reset.
            val tolerance = 0.7 + pauseCount * 0.05
            val calculation: Double = (played - paused)

            if (Math.abs(finalPosition - calculation) > tolerance) {
                // On drift, timing restarts from zero and re-anchors only while the player is
                // playing.
                reset()

                if (player?.status() != AdPlayer.Status.PLAYING) {
                    return 0.0
                }

                anchorTiming(0.0)

                return 0.0
            }

            // The listener gets the player-based position, while the caller gets the wall-clock
            // estimate.
            listener?.get()?.onTimeAdvanced(finalPosition)

            return calculation
        } else {
            reset()

            if (player?.status() != AdPlayer.Status.PLAYING) {
                return 0.0
            }

            anchorTiming(0.0)

            return 0.0
        }
    }

    fun pause() {
        // Only an anchored timer that is not already paused records a pause, and each pause widens
        // the drift tolerance.
        if ((startPosition != null || startWallTime != null) && pausedAt == null) {
            pausedAt = nowSeconds()
            pauseCount++
        }
    }

    fun resume() {
        if ((startPosition != null || startWallTime != null) && pausedAt != null) {
            pausedDuration += nowSeconds() - pausedAt!!
            pausedAt = null
        }
    }

    private var running: Boolean = false

    fun start() {
        if (running) {
            return
        }

        handler.postDelayed(ticker, 1000)

        running = true
    }

    fun stop() {
        if (!running) {
            return
        }

        handler.removeCallbacks(ticker)

        running = false
    }

    private val ticker: Runnable = object : Runnable {
        override fun run() {
            currentPosition()

            handler.postDelayed(this, 1000)
        }
    }

    private fun nowSeconds(): Double {
        // Uptime stops during deep sleep, so time asleep is not counted as playback.
        return SystemClock.uptimeMillis().toDouble() / 1000
    }
}
