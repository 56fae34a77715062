package com.obleno.obfuscated.ad

import com.ad.core.adBaseManager.AdBaseManager
import com.ad.core.adBaseManager.AdBaseManagerAdapter
import com.ad.core.adBaseManager.AdPlayer
import com.ad.core.adBaseManager.internal.AdEventFirer
import com.ad.core.analytics.AnalyticsLifecycle
import com.ad.core.macro.MacroContext
import com.ad.core.palSdk.PalNonceHandlerInterface
import java.lang.ref.WeakReference

/**
 * What the SDK's modules (video, companion, measurement, interactive) see of an ad manager.
 */
interface AdBaseManagerForModules : AdBaseManager {
    val adapterRef: WeakReference<AdBaseManagerAdapter>?
    val analyticsLifecycle: AnalyticsLifecycle?
    val macroContext: MacroContext?
    val adPlayer: AdPlayer?
    val videoId: Int?
    val palNonceHandler: PalNonceHandlerInterface?
    val adEventFirer: AdEventFirer
    fun playMediaFile(ad: AdInfo)
}
