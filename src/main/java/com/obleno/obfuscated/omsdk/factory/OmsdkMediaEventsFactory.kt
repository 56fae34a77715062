/*
 * Wraps the MediaEvents created for an AdSession in an OmsdkMediaEventsWrapper, which logs each
 * media event before forwarding it.
 */
package com.obleno.obfuscated.omsdk.factory

import com.obleno.obfuscated.adsession.AdSession
import com.obleno.obfuscated.media.MediaEvents

object OmsdkMediaEventsFactory {

    fun createMediaEvents(adSession: AdSession): OmsdkMediaEventsWrapper? =
        MediaEvents.createMediaEvents(adSession).let { omsdkMediaEvents ->
            OmsdkMediaEventsWrapper(omsdkMediaEvents)
        }
}
