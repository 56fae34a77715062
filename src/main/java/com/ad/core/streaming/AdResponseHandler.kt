/*
 * Turns the result of an ad fetch into at most one `addAd` call on the owner's ad break manager,
 * using the id, duration and time carried by `callbackParams`. A successful response adds its
 * first ad. If that ad is an `AdDataImpl`, it first gets the request id and a linear creative with
 * a companion list. A parsing error with raw XML instead builds an ad from the response's
 * Extension element. Every other outcome adds `callbackParams.fallbackAd`.
 */
package com.ad.core.streaming

import com.ad.core.adBaseManager.internal.AdDataImpl
import com.ad.core.adFetcher.model.Ad
import com.ad.core.adFetcher.model.CompanionAds
import com.ad.core.adFetcher.model.Creative
import com.ad.core.adFetcher.model.InLine
import com.ad.core.adFetcher.model.Linear
import com.ad.core.adFetcher.model.VastExtension
import com.ad.core.utils.phone.SDKError
import com.obleno.obfuscated.ad.AdInfo
import com.obleno.obfuscated.ad.getExtensionStringForAdVerifications
import com.obleno.obfuscated.handler.ExtensionTagHandler
import com.obleno.obfuscated.parser.XmlParser

/**
 * Because it implements `Function4`, an instance can be handed over directly as a four-argument
 * callback.
 */
internal class AdResponseHandler(private val callbackParams:CallbackParams):Function4<List<AdInfo>?,
        Map<*,*>?, Error?, String?, Unit> {
    fun handleAdResponse(
        adsList: List<AdInfo>?, error: Error?, responseXml: String?){
        // An empty but non-null list with no error skips the `let` block and then drops to the
        // fallback at the end, because the `else if` below is not evaluated.
        if(adsList != null && error == null){
            adsList.firstOrNull()?.let {adInfo: AdInfo ->
                (adInfo as? AdDataImpl)?.let { impl ->
                    impl.id = callbackParams.adId
                    // Only the first missing level is filled on each call: no inline, then no
                    // first creative, then no companions, then no companion list.
                    if (impl.ad.inLine == null) {
                        // If the ad has no inline
                        impl.ad.inLine = InLine(creatives = mutableListOf(
                            Creative(linear = Linear(), companionAds = CompanionAds(companionList = mutableListOf()))))
                    } else {
                        if (impl.ad.inLine?.creatives?.firstOrNull() == null) {
                            // If the inline has no creative
                            impl.ad.inLine?.creatives?.add(
                                Creative(linear = Linear(), companionAds = CompanionAds(companionList = mutableListOf()))
                            )
                        } else if (impl.ad.inLine?.creatives?.firstOrNull()?.companionAds == null) {
                            // If no CompanionAds is found in the Creative
                            impl.ad.inLine?.creatives?.firstOrNull()?.companionAds = CompanionAds(companionList = mutableListOf())
                        } else if (impl.ad.inLine?.creatives?.firstOrNull()?.companionAds?.companionList == null) {
                            // If the CompanionAds has no companion list
                            impl.ad.inLine?.creatives?.firstOrNull()?.companionAds?.companionList = mutableListOf()
                        }
                    }
                    // An ad that is not an `AdDataImpl` is added as it is, without being given the
                    // request id.
                    callbackParams.owner.getAdBreakManager()?.addAd(impl,callbackParams.duration,
                        callbackParams.time,false)
                } ?: callbackParams.owner.getAdBreakManager()?.addAd(adInfo,callbackParams.duration,callbackParams.time,
                    false)
                // Returning here keeps the fallback ad from being added as well.
                return
            }
        }else if(error is SDKError && error.sdkErrorCode == SDKError
                .SDKErrorCode.PARSING_ERROR && responseXml != null){
            // Try to build an ad from the Extension element of the response
            val adVerString = responseXml.getExtensionStringForAdVerifications()
            // A null extension string skips this block and leads to the fallback.
            adVerString?.let {
                // Any exception while parsing is swallowed, and control falls through to the
                // fallback ad.
                try {
                    val extensionTag: VastExtension? = XmlParser(it).parseRoot(ExtensionTagHandler::class.java,
                        "Extension").unmarshalXml()
                    // The built ad carries only the extension's verifications plus an empty linear
                    // creative with an empty companion list, the same shape the success path
                    // enforces.
                    val extensionAd = Ad(
                        id = callbackParams.adId,
                        inLine = InLine(adVerifications = extensionTag?.adVerifications?.toMutableList(),
                            creatives = mutableListOf(
                                Creative(linear = Linear(), companionAds = CompanionAds(companionList = mutableListOf()))))
                    )
                    val extensionAdInfo = AdDataImpl(extensionAd.id, extensionAd, mutableListOf())
                    callbackParams.owner.getAdBreakManager()?.addAd(extensionAdInfo,callbackParams.duration,
                        callbackParams.time, false)
                    return
                }
                catch (e:Exception){}
            }
        }
        // Reached on errors other than a parsing error, on a parsing error without XML, on an
        // empty list, or when the extension could not be used; the shared fallback ad is given
        // this request's id before it is added.
        callbackParams.fallbackAd.id = callbackParams.adId
            callbackParams.owner.getAdBreakManager()?.addAd(callbackParams.fallbackAd,callbackParams.duration,
                callbackParams.time,false)
    }

    /**
     * The VAST error map is ignored; only the list, the error and the raw XML affect the outcome.
     */
    override fun invoke(adsList: List<AdInfo>?, vastErrors: Map<*, *>?, error: Error?, responseXml: String?) {
        handleAdResponse(adsList,error,responseXml)
    }

}
