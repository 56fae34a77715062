/*
 * Builds an OM SDK native ad session. It activates Omid with the application context if Omid is
 * not already active, and picks the event owners from the creative type. It then creates the
 * session from a configuration plus a native context that carries the partner, the script text
 * from OmsdkScriptLoader and the verification resources. Errors from activation are swallowed, and
 * errors while creating the session return null.
 */
package com.obleno.obfuscated.omsdk.factory

import android.content.Context
import com.obleno.obfuscated.adsession.AdSession
import com.obleno.obfuscated.adsession.AdSessionConfiguration
import com.obleno.obfuscated.adsession.AdSessionContext
import com.obleno.obfuscated.adsession.CreativeType
import com.obleno.obfuscated.adsession.ImpressionType
import com.obleno.obfuscated.adsession.Owner
import com.obleno.obfuscated.adsession.Partner
import com.obleno.obfuscated.adsession.VerificationScriptResource
import com.obleno.obfuscated.omid.Omid

class OmsdkAdSessionFactory(
    private val partner: Partner,
    private val omidJsLoader: OmsdkScriptLoader,
    private val context: Context
) {
    private val applicationContext: Context = context.applicationContext

    fun createAdSession(
        verificationScriptResources: List<VerificationScriptResource>,
        creativeType: CreativeType,
        impressionType: ImpressionType,
        contentUrl: String = "",
        customReferenceData: String = ""
    ): AdSession? {
        if (!Omid.isActive()) {
            try {
                Omid.activate(applicationContext)
            } catch (e: Exception) {
                // activation failures are ignored; session creation is still attempted
            }
        }
        val externalOwner = Owner.NATIVE
        // Display creatives (HTML or native) get no media-events owner. Every other type, such as
        // VIDEO or AUDIO, gets the same NATIVE owner as externalOwner.
        val mediaEventsOwner =
            if (creativeType == CreativeType.HTML_DISPLAY ||
                creativeType == CreativeType.NATIVE_DISPLAY
            ) {
                Owner.NONE
            } else {
                externalOwner
            }
        val adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(
            creativeType,
            impressionType,
            externalOwner,
            mediaEventsOwner,
            false
        )
        try {
            // loadScript throws IllegalStateException when the raw script cannot be read; the
            // catch below turns that into a null session as well.
            return AdSession.createAdSession(
                adSessionConfiguration, AdSessionContext.createNativeAdSessionContext(
                    partner, omidJsLoader.loadScript(), verificationScriptResources,
                    contentUrl, customReferenceData)
            )
        } catch (exception: Exception) {
            // a session that cannot be created is reported as null
        }
        return null
    }
}
