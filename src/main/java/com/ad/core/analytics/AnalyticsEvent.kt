/*
 * Defines one analytics record and a helper that gathers ad context into a parameter map.
 * buildParams reads the optional base manager, ad info and macro context, and it adds a key only
 * when the value is non-null, so missing data leaves the key out. Each event stamps its own
 * creation time.
 */
package com.ad.core.analytics

import com.ad.core.adFetcher.model.Ad
import com.ad.core.macro.MacroContext
import com.ad.core.AdRuntime
import com.obleno.obfuscated.ad.AdBaseManagerForModules
import com.obleno.obfuscated.ad.AdInfo
import com.obleno.obfuscated.ad.toIso8601
import com.squareup.moshi.JsonClass
import java.util.Date

/**
 * Moshi uses AnalyticsEventJsonAdapter for this class instead of reflection.
 */
@JsonClass(generateAdapter = true)
data class AnalyticsEvent(
    val id: String,
    val category: String,
    val level: AnalyticsCollector.Level,
    val params: Map<String, Any?>,
    val customParams: Map<String, Any>? = null
) {

    /**
     * This is set when the event is created, not passed to the constructor, so the JSON adapter
     * neither reads nor writes it. It is empty if formatting returns null.
     */
    val timestamp = Date().toIso8601() ?: ""

    companion object {

        fun buildParams(
            adBaseManager: AdBaseManagerForModules?,
            adInfo: AdInfo?,
            macroContext: MacroContext?
        ): Map<String, Any> = mutableMapOf<String, Any>().apply {
            /// appState
            this["appState"] = if (AdRuntime.isAnyModuleActive()) "fg" else "bg"

            /// adsLifecycleId
            adBaseManager?.analyticsLifecycle?.lifecycleId?.also {
                this["adsLifecycleId"] = it
            }

            /// adCount
            adBaseManager?.ads?.size?.also {
                this["adCount"] = it
            }

            /// volume
            adBaseManager?.adPlayer?.volume?.also {
                this["volume"] = it
            }

            /// transactionId
            adBaseManager?.macroContext?.transactionId?.also {
                // The manager's transaction id wins. The elvis branch runs only when that chain
                // yields null, for example when there is no manager, and then the macroContext
                // argument is used.
                this["transactionId"] = it
            } ?: macroContext?.transactionId?.also {
                this["transactionId"] = it
            }

            /// adId
            adInfo?.id?.also {
                this["adId"] = it
            }
            /// skipOffset
            adInfo?.skipOffset?.also {
                this["skipOffset"] = it
            }
            /// adType
            adInfo?.adType?.also {
                this["adType"] = it.rawValue
            }
            /// adSystem
            adInfo?.ad?.inLine?.adSystem?.value?.also {
                this["adSystem"] = it
            }
            /// adSequence
            adInfo?.ad?.sequence?.also {
                this["adSequence"] = it
            }
            /// creativeId
            adInfo?.creative?.creativeId?.also {
                this["creativeId"] = it
            }
            // Audio ads take their size from the companion. Every other case, including a null
            // adInfo, goes to mediaFile, where the safe calls then add nothing.
            if (adInfo?.adType == Ad.AdType.AUDIO) {
                /// width
                adInfo.companionVast?.width?.also {
                    this["width"] = it
                }
                /// height
                adInfo.companionVast?.height?.also {
                    this["height"] = it
                }
            } else {
                /// width
                adInfo?.mediaFile?.width?.also {
                    this["width"] = it
                }
                /// height
                adInfo?.mediaFile?.height?.also {
                    this["height"] = it
                }
            }
        }
    }
}
