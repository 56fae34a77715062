package com.obleno.obfuscated.ad

interface ModuleConfig {
    val enabled: Boolean
}
