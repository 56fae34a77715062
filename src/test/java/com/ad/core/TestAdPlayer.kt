package com.ad.core

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.ad.core.adBaseManager.AdPlayer
import com.ad.core.adBaseManager.AdPlayer.Status
import com.ad.core.macro.PlayerCapabilities
import com.ad.core.macro.PlayerState

/** Plays each loaded creative for [durations] seconds on the main looper's clock; creatives in [failing] fail. */
class TestAdPlayer(private val durations: Map<String, Double>, private val failing: Set<String> = emptySet()) : AdPlayer {
    private val listeners = mutableListOf<AdPlayer.Listener>()
    private val handler = Handler(Looper.getMainLooper())
    private var url: String? = null
    private var position = 0.0
    private var startedAt = 0L
    private var status = Status.INITIALIZED
    val loaded = mutableListOf<String>()
    /** The calls made to the player that start or stop playing. */
    val calls = mutableListOf<String>()

    /** Sends [event] to the player's listeners, as a player does. */
    fun emit(event: AdPlayer.Listener.() -> Unit) = listeners.toList().forEach(event)

    override val currentTime: Double
        get() = if (status == Status.PLAYING) position + (SystemClock.uptimeMillis() - startedAt) / 1000.0 else position
    override val duration: Double? get() = durations[url]
    override val isBufferingWhilePaused = false
    override var volume = 1f
        set(value) {
            field = value
            listeners.toList().forEach { it.onVolumeChanged(value) }
        }
    override val playerState = emptyList<PlayerState>()
    override val playerCapabilities = listOf(PlayerCapabilities.SKIP)
    override var enqueueEnabledHint = false
    override var cacheAssetsHint = false
    override val name = "TestAdPlayer"
    override val version = "1.0"

    private val end = Runnable {
        position = duration!!
        status = Status.FINISHED
        listeners.toList().forEach { it.onEnded() }
    }

    override fun load(creativeUrlString: String) {
        reset()
        url = creativeUrlString
        loaded += creativeUrlString
        calls += "load"
    }

    override fun enqueue(creativeUrlString: String, index: Int) {
        url = creativeUrlString
        loaded += creativeUrlString
        calls += "enqueue $index"
    }

    override fun play() {
        calls += "play"
        val url = url ?: return
        if (url in failing) {
            status = Status.FAILED
            listeners.toList().forEach { it.onError("cannot play $url") }
            return
        }
        if (status == Status.PLAYING) return
        val resumed = status == Status.PAUSED
        status = Status.PLAYING
        startedAt = SystemClock.uptimeMillis()
        duration?.let { handler.postDelayed(end, ((it - position) * 1000).toLong()) }
        listeners.toList().forEach { if (resumed) it.onResume() else it.onPlay() }
    }

    override fun pause() {
        if (status != Status.PLAYING) return
        position = currentTime
        status = Status.PAUSED
        handler.removeCallbacks(end)
        listeners.toList().forEach { it.onPause() }
    }

    override fun reset() {
        calls += "reset"
        handler.removeCallbacks(end)
        status = Status.INITIALIZED
        position = 0.0
    }

    override fun seekToTrackEnd() {}
    override fun setVideoSurface(surface: android.view.Surface) { calls += "setVideoSurface" }
    override fun clearVideoSurface(surface: android.view.Surface) { calls += "clearVideoSurface" }
    override fun setVideoState(videoState: com.ad.core.video.AdVideoState?) { calls += "setVideoState $videoState" }
    override fun status() = status
    override fun addListener(listener: AdPlayer.Listener) {
        listeners += listener
    }

    override fun removeListener(listener: AdPlayer.Listener) {
        listeners -= listener
    }
}
