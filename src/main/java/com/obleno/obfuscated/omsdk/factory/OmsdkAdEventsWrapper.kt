/*
 * Thin logging layer over one AdEvents instance. Creation and each of its two events write a debug
 * line under the OmsdkAdEvents tag, then forward the call unchanged. Whatever order the caller
 * uses for loaded and impressionOccurred is the order AdEvents receives.
 */
package com.obleno.obfuscated.omsdk.factory

import com.obleno.obfuscated.adsession.AdEvents
import com.obleno.obfuscated.logging.Logger
import com.obleno.obfuscated.media.VastProperties

open class OmsdkAdEventsWrapper(private val adEvents: AdEvents) {

    init {
        Logger.debug("OmsdkAdEvents", "OmsdkAdEvents created with: adEvents = [$adEvents]")
    }
    fun loaded(vastProperties: VastProperties) {
        Logger.debug("OmsdkAdEvents", "loaded() called with: vastProperties = [${vastProperties}]")
        adEvents.loaded(vastProperties)
    }

    fun impressionOccurred() {
        Logger.debug("OmsdkAdEvents", "impressionOccurred called with: adEvents = [${adEvents}]")
        adEvents.impressionOccurred()
    }
}
