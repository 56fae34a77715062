package com.obleno.mercury.plugin.config

import com.obleno.obfuscated.ad.ModuleConfig

/** The Mercury analytics module's ZC config: where its events go, and how many are sent together. */
data class ConfigMercuryAnalyticsPlugin(
    override val enabled: Boolean = true,
    val mercuryEndpoint: String = "",
    val eventBatchSize: Int = 10
) : ModuleConfig
