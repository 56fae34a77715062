package com.obleno.obfuscated.ad

import com.ad.core.adBaseManager.AdBaseManagerListener

interface AdEventListener : AdBaseManagerListener {
    fun onModuleEvent(adBaseManagerForModules: AdBaseManagerForModules, event: AdStatus)
}
