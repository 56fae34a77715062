package com.obleno.obfuscated.ad

object ModuleRegistry {

    private val modules = LinkedHashMap<String, AnalyticsPlugin<ModuleConfig>>()

    fun getModules(): Map<String, AnalyticsPlugin<ModuleConfig>> = modules

    fun startModules(getModuleLifecycleConfig: (AnalyticsPlugin<*>) -> ModuleConfig?) {
        for (module in modules.values) {
            val config = getModuleLifecycleConfig(module)
            if (config?.enabled == true) {
                module.start(config, parent = null)
            }
        }
    }

    fun register(module: AnalyticsPlugin<*>): Boolean {
        synchronized(modules) {
            if (modules[module.id] == null) {
                modules[module.id] = module as AnalyticsPlugin<ModuleConfig>
                return true
            }
            return false
        }
    }

    fun shutdown() {
        for (module in modules.values) {
            module.shutdown()
        }
        modules.clear()
    }
}
