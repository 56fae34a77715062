/*
 * Stand-in for the IAB Open Measurement SDK's ad session classes (OMID), relocated under com.obleno.obfuscated:
 * they keep what they are given and record each call of a session, its ad events and its media events in order.
 */
package com.obleno.obfuscated.adsession

import android.view.View
import com.obleno.obfuscated.media.VastProperties
import com.obleno.obfuscated.omid.ObstructionReason
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

enum class CreativeType { HTML_DISPLAY, NATIVE_DISPLAY, VIDEO, AUDIO }

enum class ImpressionType { BEGIN_TO_RENDER }

enum class Owner { NATIVE, NONE }

enum class ErrorType { GENERIC, VIDEO }

class Partner private constructor(val name: String, val version: String) {
    companion object {
        fun createPartner(name: String, version: String) = Partner(name, version)
    }
}

class VerificationScriptResource private constructor(
    val vendorKey: String?,
    val resourceUrl: URL,
    val verificationParameters: String?
) {
    companion object {
        fun createVerificationScriptResourceWithParameters(vendorKey: String, resourceUrl: URL, verificationParameters: String) =
            VerificationScriptResource(vendorKey, resourceUrl, verificationParameters)

        fun createVerificationScriptResourceWithoutParameters(resourceUrl: URL) = VerificationScriptResource(null, resourceUrl, null)
    }
}

class AdSessionConfiguration private constructor(
    val creativeType: CreativeType,
    val impressionType: ImpressionType,
    val impressionOwner: Owner,
    val mediaEventsOwner: Owner,
    val isolateVerificationScripts: Boolean
) {
    companion object {
        fun createAdSessionConfiguration(creativeType: CreativeType, impressionType: ImpressionType, impressionOwner: Owner,
                                         mediaEventsOwner: Owner, isolateVerificationScripts: Boolean) =
            AdSessionConfiguration(creativeType, impressionType, impressionOwner, mediaEventsOwner, isolateVerificationScripts)
    }
}

class AdSessionContext private constructor(
    val partner: Partner,
    val omidJsScriptContent: String,
    val verificationScriptResources: List<VerificationScriptResource>,
    val contentUrl: String?,
    val customReferenceData: String?
) {
    companion object {
        fun createNativeAdSessionContext(partner: Partner, omidJsScriptContent: String, verificationScriptResources: List<VerificationScriptResource>,
                                         contentUrl: String?, customReferenceData: String?) =
            AdSessionContext(partner, omidJsScriptContent, verificationScriptResources.toList(), contentUrl, customReferenceData)
    }
}

class AdSession private constructor(val configuration: AdSessionConfiguration, val context: AdSessionContext) {
    data class Call(val name: String, val args: List<Any?>)
    data class Obstruction(val view: View, val reason: ObstructionReason, val detailedReason: String?)

    private val recorded = CopyOnWriteArrayList<Call>()
    private val obstructionList = CopyOnWriteArrayList<Obstruction>()

    /** The calls of the session, its ad events and its media events, in order. */
    val calls: List<Call> get() = recorded.toList()
    val obstructions: List<Obstruction> get() = obstructionList.toList()
    @Volatile
    var adView: View? = null
        private set
    @Volatile
    var isStarted = false
        private set
    @Volatile
    var isFinished = false
        private set

    internal fun record(name: String, vararg args: Any?) {
        recorded += Call(name, args.toList())
    }

    fun start() {
        record("adSession.start")
        isStarted = true
    }

    fun finish() {
        record("adSession.finish")
        isFinished = true
    }

    fun error(errorType: ErrorType, message: String) = record("adSession.error", errorType, message)

    fun startSession(adView: View) {
        record("adSession.registerAdView", adView)
        this.adView = adView
    }

    fun addObstruction(view: View, reason: ObstructionReason, detailedReason: String?) {
        record("adSession.addObstruction", view, reason, detailedReason)
        obstructionList.removeAll { it.view == view }
        obstructionList += Obstruction(view, reason, detailedReason)
    }

    fun removeObstruction(view: View) {
        record("adSession.removeObstruction", view)
        obstructionList.removeAll { it.view == view }
    }

    fun clearObstructions() {
        record("adSession.clearObstructions")
        obstructionList.clear()
    }

    companion object {
        private val createdList = CopyOnWriteArrayList<AdSession>()
        val created: List<AdSession> get() = createdList.toList()

        fun createAdSession(adSessionConfiguration: AdSessionConfiguration, adSessionContext: AdSessionContext) =
            AdSession(adSessionConfiguration, adSessionContext).also { createdList += it }

        internal fun forgetCreated() = createdList.clear()
    }
}

class AdEvents private constructor(private val adSession: AdSession) {
    fun loaded(vastProperties: VastProperties) = adSession.record("adEvents.loaded", vastProperties)

    fun impressionOccurred() = adSession.record("adEvents.impressionOccurred")

    companion object {
        fun createAdEvents(adSession: AdSession) = AdEvents(adSession).also { adSession.record("adEvents.create") }
    }
}
