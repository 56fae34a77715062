package com.obleno.omsdk.plugin.config

import com.obleno.obfuscated.ad.ModuleConfig

/** The OM SDK module's ZC config. */
data class ConfigOmsdkPlugin(override val enabled: Boolean = false) : ModuleConfig
