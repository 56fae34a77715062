/*
 * Audio variant of OmsdkTracker that hands its factories, verification resources and tracker data
 * to the base class with the creative type fixed to AUDIO. Its only override, isVideoAd, starts
 * tracking in a coroutine on the inherited scope and returns false at once.
 */
package com.obleno.obfuscated.omsdk.audio

import com.obleno.obfuscated.adsession.CreativeType
import com.obleno.obfuscated.adsession.VerificationScriptResource
import com.obleno.obfuscated.omsdk.factory.OmsdkAdEventsFactory
import com.obleno.obfuscated.omsdk.factory.OmsdkAdSessionFactory
import com.obleno.obfuscated.omsdk.factory.OmsdkMediaEventsFactory
import com.obleno.obfuscated.omsdk.factory.OmsdkTracker
import com.obleno.obfuscated.omsdk.factory.OmsdkTrackerData
import kotlinx.coroutines.launch

class OmsdkAudioSession(
    verificationScriptResources: MutableList<VerificationScriptResource>,
    omsdkAdSessionFactory: OmsdkAdSessionFactory,
    omsdkAdEventsFactory: OmsdkAdEventsFactory,
    omsdkAudioEventsFactory: OmsdkMediaEventsFactory,
    omsdkAudioTrackerData: OmsdkTrackerData
) : OmsdkTracker(
    omsdkAdSessionFactory = omsdkAdSessionFactory,
    omsdkAdEventsFactory = omsdkAdEventsFactory,
    omsdkMediaEventsFactory = omsdkAudioEventsFactory,
    verificationScriptResources = verificationScriptResources,
    trackerData = omsdkAudioTrackerData,
    creativeType = CreativeType.AUDIO
) {
    override fun isVideoAd(): Boolean {
        // launch returns before startTracking runs, so tracking may not have begun when isVideoAd
        // returns; a caller must not rely on that ordering.
        scope.launch {
            startTracking()
        }
        return false
    }

}
