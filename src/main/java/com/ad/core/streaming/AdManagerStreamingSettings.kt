package com.ad.core.streaming

import com.ad.core.adBaseManager.AdPlayer

/**
 * Immutable settings object that can only be created through Builder, so every field is fixed once
 * build() returns.
 */
class AdManagerStreamingSettings private constructor(
    val adPlayerInstance: AdPlayer?,
    val enqueueEnabled: Boolean,
    val videoViewId: Int?
) {
    class Builder {
        var adPlayerInstance: AdPlayer? = null
            private set
        /**
         * Enqueueing stays on unless enqueueEnabled(false) is called; the player and the video
         * view id stay null if their setters are never called.
         */
        var enqueueEnabled: Boolean = true
            private set
        var videoViewId: Int? = null
            private set
        /**
         * Sets the `AdPlayer` instance used by the SDK.
         * @param adsPlayerInstance A valid instance of an `AdPlayer` to be used by the SDK
         * @return The current `Builder` instance
         */
        fun adPlayerInstance(adsPlayerInstance: AdPlayer): Builder {
            this.adPlayerInstance = adsPlayerInstance
            return this
        }

        fun enqueueEnabled(enqueueEnabled: Boolean): Builder {
            this.enqueueEnabled = enqueueEnabled
            return this
        }

        fun videoViewId(vid:Int):Builder{
            this.videoViewId = vid
            return this
        }

        /**
         * Create a new `AdManagerStreamingSettings` instance with options configured appropriately.
         * @return The new `AdManagerStreamingSettings` instance
         */
        fun build(): AdManagerStreamingSettings {
            // Each call makes a new instance from the builder's current values, so one builder can
            // produce several settings objects.
            return AdManagerStreamingSettings(adPlayerInstance, enqueueEnabled,videoViewId)
        }
    }

    /**
     * Returns a human readable representation of this `AdManagerStreamingSettings` instance
     * @return String description of this object
     */
    override fun toString(): String {
        return "AdManagerStreamingSettings (adPlayerInstance = $adPlayerInstance, enqueueEnabled = $enqueueEnabled," +
                " videoViewId = $videoViewId)"
    }

}
