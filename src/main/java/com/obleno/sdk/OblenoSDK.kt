package com.obleno.sdk

import android.content.Context
import com.ad.core.AdRuntime
import com.obleno.core.streaming.AfrConfig
import com.obleno.datacollector.DataCollectorPlugin
import com.obleno.obfuscated.ad.ModuleConfig
import com.obleno.obfuscated.ad.ModuleRegistry
import com.obleno.obfuscated.config.OblenoRuntime
import com.obleno.obfuscated.plugin.MercuryAnalyticsPlugin
import com.obleno.omsdk.plugin.OmsdkPlugin
import com.obleno.obfuscated.zcconfig.ZcConfigManager

/**
 * The Obleno SDK's entry point.
 */
object OblenoSDK {

    /** Starts the SDK; does nothing when it has been started already. */
    fun initialize(context: Context) {
        if (AdRuntime.appContext != null) return
        AdRuntime.initialize(context)
        ModuleRegistry.register(MercuryAnalyticsPlugin)
        ModuleRegistry.register(OmsdkPlugin)
        ModuleRegistry.register(DataCollectorPlugin)
        OblenoRuntime.initialize(null)
        // the app's own config: its installation id is the app's package name
        ZcConfigManager.fetchConfig(context.packageName) { _ ->
            ModuleRegistry.startModules { ZcConfigManager.config.modules[it.name] as? ModuleConfig }
        }
    }

    /** Where the ads of stream ad breaks are requested. */
    fun setAfrConfig(afrConfig: AfrConfig?) {
        OblenoRuntime.afrConfig = afrConfig
    }

    fun cleanup() {
        ModuleRegistry.shutdown()
        OblenoRuntime.reset()
        ZcConfigManager.reset()
        AdRuntime.cleanup()
    }
}
