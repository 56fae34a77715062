/*
 * Wraps the AdEvents created for a given AdSession in an OmsdkAdEventsWrapper, which logs each
 * event call.
 */
package com.obleno.obfuscated.omsdk.factory

import com.obleno.obfuscated.adsession.AdEvents
import com.obleno.obfuscated.adsession.AdSession

object OmsdkAdEventsFactory {

    fun createAdEvents(adSession: AdSession): OmsdkAdEventsWrapper? =
        AdEvents.createAdEvents(adSession).let { omsdkAdEvents ->
            OmsdkAdEventsWrapper(omsdkAdEvents)
        }
}
