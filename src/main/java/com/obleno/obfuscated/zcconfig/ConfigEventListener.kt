package com.obleno.obfuscated.zcconfig

import com.obleno.core.zc.model.ZCConfig

/** Told when the ZC config is first loaded and when it changes. */
fun interface ConfigEventListener {
    fun onConfigEvent(zcConfig: ZCConfig, eventType: ConfigEventType)
}
