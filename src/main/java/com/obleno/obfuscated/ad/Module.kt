package com.obleno.obfuscated.ad

/** A part of the SDK that follows every ad manager's events. */
interface Module {
    fun attach(adBaseManagerForModules: AdBaseManagerForModules)
    fun handleEvent(event: AdStatus)
}
