package com.obleno.obfuscated.ad

import com.ad.core.adBaseManager.AdEvent

/** An ad event as the modules receive it. */
interface AdStatus : AdEvent {
    val adBaseManager: AdBaseManagerForModules
    override val ad: AdInfo?
    val error: Error?
}
