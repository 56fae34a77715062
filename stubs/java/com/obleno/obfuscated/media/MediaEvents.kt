/*
 * Stand-in for the IAB Open Measurement SDK's media events (OMID), relocated under com.obleno.obfuscated:
 * each call is recorded in its ad session's calls.
 */
package com.obleno.obfuscated.media

import com.obleno.obfuscated.adsession.AdSession

enum class PlayerState { MINIMIZED, COLLAPSED, NORMAL, EXPANDED, FULLSCREEN }

enum class InteractionType { CLICK }

enum class Position { STANDALONE }

data class VastProperties(val isSkippable: Boolean, val skipOffset: Float?, val isAutoPlay: Boolean, val position: Position) {
    companion object {
        fun createVastPropertiesForSkippableMedia(skipOffset: Float, isAutoPlay: Boolean, position: Position) =
            VastProperties(true, skipOffset, isAutoPlay, position)

        fun createVastPropertiesForNonSkippableMedia(isAutoPlay: Boolean, position: Position) =
            VastProperties(false, null, isAutoPlay, position)
    }
}

class MediaEvents private constructor(private val adSession: AdSession) {
    fun start(duration: Float, mediaPlayerVolume: Float) = adSession.record("mediaEvents.start", duration, mediaPlayerVolume)
    fun complete() = adSession.record("mediaEvents.complete")
    fun pause() = adSession.record("mediaEvents.pause")
    fun resume() = adSession.record("mediaEvents.resume")
    fun firstQuartile() = adSession.record("mediaEvents.firstQuartile")
    fun midpoint() = adSession.record("mediaEvents.midpoint")
    fun thirdQuartile() = adSession.record("mediaEvents.thirdQuartile")
    fun skipped() = adSession.record("mediaEvents.skipped")
    fun playerStateChange(playerState: PlayerState) = adSession.record("mediaEvents.playerStateChange", playerState)
    fun volumeChange(mediaPlayerVolume: Float) = adSession.record("mediaEvents.volumeChange", mediaPlayerVolume)
    fun adUserInteraction(interactionType: InteractionType) = adSession.record("mediaEvents.adUserInteraction", interactionType)

    companion object {
        fun createMediaEvents(adSession: AdSession) = MediaEvents(adSession).also { adSession.record("mediaEvents.create") }
    }
}
