package com.obleno.obfuscated.ad

import kotlin.reflect.KClass

/** A module that the remote configuration enables and configures. */
interface AnalyticsPlugin<T : ModuleConfig> {
    val name: String
    val configClass: KClass<T>
    val defaultConfig: ModuleConfig?
    fun normalize(config: Any): ModuleConfig
    fun start(config: ModuleConfig, callback: () -> Unit)
    fun shutdown()
}
