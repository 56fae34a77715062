/*
 * Converts parsed Verification entries into VerificationScriptResource objects, one for each
 * distinct JavaScript resource of each entry. An entry whose vendor and parameters are both
 * non-blank yields resources with parameters; other entries yield plain URL resources. A failure
 * inside one entry is logged and that entry's remaining URLs are skipped, while other entries
 * still map.
 */
package com.obleno.obfuscated.omsdk.factory

import com.ad.core.adFetcher.model.Verification
import com.obleno.obfuscated.adsession.VerificationScriptResource
import com.obleno.obfuscated.logging.Logger
import java.net.MalformedURLException
import java.net.URL

object OmsdkVerificationMapper {

    fun toVerificationScriptResources(
        obleNoVerificationData: List<Verification>
    ): List<VerificationScriptResource> {
        val verificationScriptResources = mutableListOf<VerificationScriptResource>()
        obleNoVerificationData.forEach { verification ->
            try {
                val vendor: String? = verification.vendor
                val verificationParameters: String? = verification.verificationParameters

                // toMutableSet drops duplicate URL entries by equals and keeps first-seen order,
                // so [a, b, a] gives two resources, a then b. A null resource list adds nothing.
                verification.javaScriptResources?.toMutableSet()?.toList()?.forEach { url ->
                    verificationScriptResources +=
                        if (
                            !verificationParameters.isNullOrBlank() &&
                            !vendor.isNullOrBlank()
                        ) {
                            // Reached only when both vendor and parameters are non-blank. If
                            // either is null or blank, the plain branch below is used and the
                            // parameters are dropped.
                            Logger.debug(
                                "OmsdkUtil",
                                "toVerificationScriptResources(): Creating verificationScriptResourceWithParams " +
                                        "[vendor = $vendor]" +
                                        "[url = $url]" +
                                        "[params = $verificationParameters"
                            )
                            VerificationScriptResource.createVerificationScriptResourceWithParameters(
                                vendor,
                                URL(url.value),
                                verificationParameters
                            )
                        } else {
                            Logger.debug(
                                "OmsdkUtil",
                                "toVerificationScriptResources(): Creating verificationScriptResourceWithoutParams " +
                                        "[vendor = $vendor]" +
                                        "[url = $url]"
                            )
                            VerificationScriptResource.createVerificationScriptResourceWithoutParameters(
                                URL(url.value)
                            )
                        }
                }
            } catch (exception: MalformedURLException) {
                // Resources already added for this entry before the failing URL stay in the list,
                // and the general catch below behaves the same way.
                Logger.error("OmsdkUtil", "toVerificationScriptResources() called with: Verification = [$verification]", exception)
            } catch (ex: Exception) {
                Logger.error("OmsdkUtil", "toVerificationScriptResources() called with: Verification = [$verification]", ex)
            }
        }
        return verificationScriptResources
    }
}
