/*
 * Holds analytics plugins by name in insertion order; the first plugin registered under a name
 * wins, and later ones get false. startModules reads a config per plugin and starts only enabled
 * ones. Shutdown stops all plugins and empties the map.
 */
package com.obleno.obfuscated.ad

object ModuleRegistry {

    val modules = LinkedHashMap<String, AnalyticsPlugin<ModuleConfig>>()

    fun startModules(getModuleLifecycleConfig: (AnalyticsPlugin<*>) -> ModuleConfig?) {
        for (module in synchronized(modules) { modules.values.toList() }) {
            val config = getModuleLifecycleConfig(module)
            // A null config counts as disabled and skips the module.
            if (config?.enabled == true) {
                module.start(config) {}
            }
        }
    }

    fun register(module: AnalyticsPlugin<*>): Boolean {
        synchronized(modules) {
            if (modules[module.name] == null) {
                modules[module.name] = module as AnalyticsPlugin<ModuleConfig>
                return true
            }
            return false
        }
    }

    fun shutdown() {
        synchronized(modules) {
            for (module in modules.values) {
                module.shutdown()
            }
            modules.clear()
        }
    }
}
