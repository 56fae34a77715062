/*
 * Registers a single Mercury analytics connector with the ad runtime and removes it again on
 * shutdown. normalize validates a raw config, start builds the dependencies and connector and adds
 * the connector to the runtime's analytics, and shutdown undoes that. The started flag and the
 * held connector and observer are shared state. They make a repeated start a no-op and allow start
 * again after shutdown.
 */
package com.obleno.obfuscated.plugin

import com.ad.core.AdRuntime
import com.obleno.mercury.plugin.config.ConfigMercuryAnalyticsPlugin
import com.obleno.mercury.plugin.internal.db.MercuryEventDatabase
import com.obleno.obfuscated.ad.AnalyticsPlugin
import com.obleno.obfuscated.ad.ModuleConfig
import com.obleno.obfuscated.connector.MercuryAnalyticsConnector
import com.obleno.obfuscated.connector.MercuryDependencies
import com.obleno.obfuscated.logging.Logger
import com.obleno.obfuscated.network.DeviceNetworkObserver
import java.net.MalformedURLException
import java.net.URL

object MercuryAnalyticsPlugin : AnalyticsPlugin<ConfigMercuryAnalyticsPlugin> {

    override val name get() = "mercuryAnalytics"
    override val configClass = ConfigMercuryAnalyticsPlugin::class

    private var connector: MercuryAnalyticsConnector? = null
    private var networkObserver: DeviceNetworkObserver? = null
    private var started = false

    override val defaultConfig: ModuleConfig?
        get() = ConfigMercuryAnalyticsPlugin()

    override fun normalize(config: Any): ConfigMercuryAnalyticsPlugin {
        // A config of any other type is replaced by a default config.
        val resolvedConfig = (config as? ConfigMercuryAnalyticsPlugin) ?: return ConfigMercuryAnalyticsPlugin()
        // Clamps the batch size to 10..150, so 5 becomes 10 and 400 becomes 150.
        val batchSize = resolvedConfig.eventBatchSize.coerceAtLeast(10).coerceAtMost(150)
        return try {
             // The URL is built only to validate the endpoint. A malformed one yields a config
             // built with only enabled = false.
             URL(resolvedConfig.mercuryEndpoint)
             ConfigMercuryAnalyticsPlugin(resolvedConfig.enabled,
             resolvedConfig.mercuryEndpoint,
             batchSize)
        } catch (mue: MalformedURLException) {
             ConfigMercuryAnalyticsPlugin(false)
        }
    }

    override fun start(config: ModuleConfig, callback: () -> Unit) {
        // This cast throws ClassCastException if a different ModuleConfig type is passed.
        val mercuryConfig = config as ConfigMercuryAnalyticsPlugin

        // A repeated start returns here without invoking the callback.
        if (started) return

        val context = AdRuntime.instance.appContext

        // When the context is missing or the endpoint is empty, started stays false, so a later
        // start can try again. The callback still runs.
        if (context != null && mercuryConfig.mercuryEndpoint.isNotEmpty()) {
            started = true
            val dependencies = MercuryDependencies(mercuryConfig, context)
            networkObserver = dependencies.networkObserver
            val analyticsConnector = MercuryAnalyticsConnector(
                dependencies,
                dependencies.scheduler,
                dependencies.mapper,
                dependencies.coroutineContext
            )
            AdRuntime.instance.analytics?.add(analyticsConnector)
            connector = analyticsConnector

        } else {
            Logger.log(
                "MercuryAnalyticsPlugin",
                "ZeroConfiguration invalid or context missing. Unable to register for analytics."
            )
        }
        callback()
    }

    override fun shutdown() {
        // Resetting started lets a later start register a fresh connector.
        if (!started) return
        started = false
        networkObserver?.stop()
        networkObserver = null
        connector?.let {
            AdRuntime.instance.analytics?.remove(it)
            // The database is closed only when a connector was registered.
            MercuryEventDatabase.close()
        }
        connector = null
    }
}
