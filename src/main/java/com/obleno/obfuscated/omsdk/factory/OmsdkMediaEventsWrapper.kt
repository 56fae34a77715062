/*
 * Logging wrapper over a nullable MediaEvents. Each playback method writes a debug line under the
 * P:OmsdkMediaEvents tag, then forwards through a safe call. After release drops the reference,
 * every method still logs but sends nothing, so later calls do nothing instead of failing. The
 * order of start, quartile, pause and resume calls is left to the caller.
 */
package com.obleno.obfuscated.omsdk.factory

import com.obleno.obfuscated.logging.Logger
import com.obleno.obfuscated.media.InteractionType
import com.obleno.obfuscated.media.MediaEvents
import com.obleno.obfuscated.media.PlayerState

class OmsdkMediaEventsWrapper(private var mediaEvents: MediaEvents?) {

    init {
        Logger.debug("P:OmsdkMediaEvents", "OmsdkMediaEvents() called with: mediaEvents = [$mediaEvents]")
    }

    fun release() {
        // Only clears this wrapper's reference and calls nothing on MediaEvents; calling release
        // again has no further effect.
        mediaEvents = null
    }

    fun resume() {
        Logger.debug("P:OmsdkMediaEvents", "resume() called")
        mediaEvents?.resume()
    }

    /**
     * duration and audioPlayerVolume pass through unchanged, with no range check here.
     */
    fun start(duration: Float, audioPlayerVolume: Float) {
        Logger.debug("P:OmsdkMediaEvents", "start() called with: duration = [$duration], audioPlayerVolume = [$audioPlayerVolume]")
        mediaEvents?.start(duration, audioPlayerVolume)
    }

    fun complete() {
        Logger.debug("P:OmsdkMediaEvents", "complete() called")
        mediaEvents?.complete()
    }

    fun pause() {
        Logger.debug("P:OmsdkMediaEvents", "pause() called")
        mediaEvents?.pause()
    }

    fun firstQuartile() {
        Logger.debug("P:OmsdkMediaEvents", "firstQuartile() called")
        mediaEvents?.firstQuartile()
    }

    fun midpoint() {
        Logger.debug("P:OmsdkMediaEvents", "midpoint() called")
        mediaEvents?.midpoint()
    }

    fun thirdQuartile() {
        Logger.debug("P:OmsdkMediaEvents", "thirdQuartile() called")
        mediaEvents?.thirdQuartile()
    }

    fun skipped() {
        Logger.debug("P:OmsdkMediaEvents", "skipped() called")
        mediaEvents?.skipped()
    }

    fun playerStateChange(playerState: PlayerState) {
        Logger.debug("P:OmsdkMediaEvents", "playerStateChange() called with: playerState = [$playerState]")
        mediaEvents?.playerStateChange(playerState)
    }

    fun volumeChange(audioPlayerVolume: Float) {
        Logger.debug("P:OmsdkMediaEvents", "volumeChange() called with: audioPlayerVolume = [$audioPlayerVolume]")
        mediaEvents?.volumeChange(audioPlayerVolume)
    }

    fun adUserInteraction(interactionType: InteractionType) {
        Logger.debug("P:OmsdkMediaEvents", "adUserInteraction() called with: interactionType = [$interactionType]")
        mediaEvents?.adUserInteraction(interactionType)
    }
}
