/*
 * Contract for a player that plays ad creatives. A caller loads or enqueues creative URLs,
 * controls playback and volume, and gets progress through registered Listener callbacks. The
 * surface, queueing and video-state members have empty default bodies, so a player that lacks
 * video or queueing need not implement them.
 */
package com.ad.core.adBaseManager

import android.view.Surface
import com.ad.core.macro.PlayerCapabilities
import com.ad.core.macro.PlayerState
import com.ad.core.video.AdVideoState

/**
 * Represents an ad player interface.
 */
interface AdPlayer {
    fun play()

    fun pause()

    val isBufferingWhilePaused: Boolean

    var volume: Float

    val currentTime: Double

    /**
     * Nullable, unlike currentTime, so callers must handle an unknown duration.
     */
    val duration: Double?

    fun load(creativeUrlString: String)

    fun reset()

    fun seekToTrackEnd()

    fun status(): Status

    fun addListener(listener: Listener)

    fun removeListener(listener: Listener)

    val playerState: List<PlayerState>

    val playerCapabilities: List<PlayerCapabilities>

    fun setVideoSurface(surface: Surface) {

    }

    /**
     * Only a hint; enqueue and dequeue do nothing by default, so a player may ignore it.
     */
    var enqueueEnabledHint: Boolean

    fun enqueue(creativeUrlString: String, index: Int) {
    }

    fun dequeue(index: Int) {
    }

    fun setVideoState(videoState: AdVideoState?) {
    }

    fun clearVideoSurface(surface: Surface) {

    }

    val name: String

    val version: String

    var cacheAssetsHint: Boolean

    enum class Status {
        INITIALIZED,
        FAILED,
        BUFFERING,
        BUFFERING_FINISHED,
        PLAYING,
        PAUSED,
        FINISHED,
        UNKNOWN
    }

    /**
     * Receives events from the player
     */
    interface Listener {
        fun onPause()

        fun onPlay()

        fun onResume()

        fun onBuffering()

        fun onBufferingFinished()

        /**
         * The index is nullable, so loading can be reported without a queue position.
         */
        fun onLoading(index: Int?)

        /**
         * This callback is a no-op by default, as are onMetadata, onVideoSizeChanged and
         * onTrackChanged. Every other callback has no body and must be implemented by each
         * listener.
         */
        fun onVolumeChanged(volume: Float) {
        }

        fun onLoadingFinished(index: Int?)

        fun onError(error: String)

        fun onEnded()

        fun onMetadata(metadataList: List<MetadataItem>) {

        }

        fun onVideoSizeChanged(player: AdPlayer, width: Int, height: Int) {
        }

        fun onTrackChanged(newTrackIndex: Int) {
        }

        /**
         * Reports the track index current at the time of the seek triggered by seekToTrackEnd.
         */
        fun onSeekToTrackEnd(currentTrackIndex: Int)
    }

    data class MetadataItem(
        val key: String,
        val value: String,
    )
}
