/*
 * Builds the tracker for one ad. It may first append test verification scripts to the caller's
 * list, then returns a video or audio tracker chosen by the creativeType fixed at construction.
 * The same mutable list object is passed to the tracker, so the caller's list changes too and the
 * added entries travel with the tracker. A malformed test URL is logged and skipped, and any other
 * creative type throws UnsupportedOperationException.
 */
package com.obleno.obfuscated.omsdk.factory

import com.obleno.obfuscated.adsession.CreativeType
import com.obleno.obfuscated.adsession.VerificationScriptResource
import com.obleno.obfuscated.omsdk.audio.OmsdkAudioSession
import com.obleno.obfuscated.logging.Logger
import com.obleno.obfuscated.omsdk.OmsdkVideoTracker
import java.net.MalformedURLException
import java.net.URL

class OmsdkSessionCreator(
    private val omsdkAdSessionFactory: OmsdkAdSessionFactory,
    private val omsdkAdEventsFactory: OmsdkAdEventsFactory,
    private val omsdkMediaEventsFactory: OmsdkMediaEventsFactory,
    private val creativeType: CreativeType

) {
    /**
     * The outer when has only an else branch, so this body runs on every call.
     */
    fun createSessionHandler(
        verificationScriptResources: MutableList<VerificationScriptResource>,
        omsdkTrackerData: OmsdkTrackerData,
        omsdkTestParams: OmsdkTestParams
    ): OmsdkTracker = when {
        else -> {
            // if this tracker called with "PingLocal" config then we need
            // to _ADD_ the Omid local resource to the list
            if (omsdkTestParams.isPingLocal) {
                // Adds the ping-local script without vendor or parameters. Each call with
                // isPingLocal set adds one more entry, so reusing the same list across two calls
                // leaves it there twice.
                try {
                    VerificationScriptResource.createVerificationScriptResourceWithoutParameters(
                        URL("https://ads.example/static/ads/omsdk-v1_3/omid-validation-verification-script-v1-pinglocal.js"),
                    ).apply {
                        verificationScriptResources.add(this)
                        Logger.debug(
                            "OmsdkUtil",
                            "toVerificationScriptResources() adding verificationScriptResource = [${this.resourceUrl}]"
                        )
                    }
                } catch (exception: MalformedURLException) {
                    Logger.error(
                        "OmsdkUtil",
                        "OmsdkTracker called with bad VALIDATION_VERIFICATION_URL??? = [https://ads.example/static/ads/omsdk-v1_3/omid-validation-verification-script-v1-pinglocal.js]",
                        exception
                    )
                }
            }
            // If certification is requested, also include the IAB "Certification"
            // Verification Script URL as a VerificationScriptResource.
            if (omsdkTestParams.isCertification) {
                // The certification script carries a vendor key and parameters and is appended
                // after any ping-local entry. With both flags set, the list ends with the
                // ping-local entry followed by the certification entry.
                try {
                    VerificationScriptResource.createVerificationScriptResourceWithParameters(
                        "iabtechlab.com-omid",
                        URL("https://s3-us-west-2.amazonaws.com/omsdk-files/compliance-js/omid-validation-verification-script-v1.js"),
                        "iabtechlab-examplepartner"
                    ).apply {
                        verificationScriptResources.add(this)
                    }
                } catch (exception: MalformedURLException) {
                    Logger.error(
                        "OmsdkUtil",
                        "OmsdkTracker called with bad CERTIFICATION_URL??? = [https://s3-us-west-2.amazonaws.com/omsdk-files/compliance-js/omid-validation-verification-script-v1.js]",
                        exception
                    )
                }
            }
            // Only VIDEO and AUDIO produce a tracker. For example, AUDIO yields an
            // OmsdkAudioSession, whose isVideoAd reports false.
            when (creativeType) {
                CreativeType.VIDEO -> OmsdkVideoTracker(
                    verificationScriptResources = verificationScriptResources,
                    omsdkAdSessionFactory = omsdkAdSessionFactory,
                    omsdkAdEventsFactory = omsdkAdEventsFactory,
                    omsdkVideoEventsFactory = omsdkMediaEventsFactory,
                    omsdkVideoData = omsdkTrackerData
                )
                CreativeType.AUDIO -> OmsdkAudioSession(
                    verificationScriptResources = verificationScriptResources,
                    omsdkAdSessionFactory = omsdkAdSessionFactory,
                    omsdkAdEventsFactory = omsdkAdEventsFactory,
                    omsdkAudioEventsFactory = omsdkMediaEventsFactory,
                    omsdkAudioTrackerData = omsdkTrackerData
                )
                else -> throw UnsupportedOperationException("Unsupported creative type: $creativeType")
            }
        }
    }
}
