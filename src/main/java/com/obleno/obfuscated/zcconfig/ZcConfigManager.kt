/*
 * Keeps one process-wide ad configuration, seeded from module defaults and any copy cached in
 * shared preferences, and replaced by a copy fetched from a server. fetchConfig builds the URL
 * from an id and sends a GET. parseConfig turns the reply into a ZCConfig, clamping limits and
 * typing each module's settings through buildModules. On success the JSON is cached for the next
 * launch, and registered weak listeners are told of the new config; on failure they still get the
 * current one. Every load outcome is also logged as an analytics event.
 */
package com.obleno.obfuscated.zcconfig

import android.content.Context
import com.ad.core.AdRuntime
import com.ad.core.analytics.AnalyticsCollector
import com.ad.core.analytics.AnalyticsEvent
import com.ad.core.utils.phone.HttpRequest
import com.ad.core.utils.phone.ResultIO
import com.ad.core.utils.phone.SDKError
import com.obleno.core.zc.internal.AnalyticsLevelMoshiAdapter
import com.obleno.core.zc.model.ZCConfig
import com.obleno.core.zc.model.ZCConfigGeneral
import com.obleno.core.zc.model.ZCConfigLocation
import com.obleno.core.zc.model.ZCConfigMotionActivity
import com.obleno.obfuscated.ad.ModuleConfig
import com.obleno.obfuscated.ad.ModuleRegistry
import com.obleno.obfuscated.logging.Logger
import com.obleno.obfuscated.utils.HttpClient
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.IOException
import java.lang.ref.WeakReference

object ZcConfigManager {
    val instance: ZcConfigManager get() = this

    /** Base URL of the ZC config server, for a local one. */
    const val BASE_URL_PROPERTY = "obleno.zc.baseUrl"

    /**
     * Starts empty, but init fills its modules from ModuleRegistry defaults before any caller can
     * read it, so modules is never left unset.
     */
    var config: ZCConfig = ZCConfig()
        private set
    /**
     * Set only by a successful fetch, so the init block always reports a null id.
     */
    var installationId: String? = null
        private set

    /**
     * Weak references let listeners be collected without calling removeListener; cleared entries
     * linger until pruneListeners runs.
     */
    private val listeners = mutableListOf<WeakReference<ConfigEventListener>>()
    private val moshi: Moshi = Moshi.Builder().add(AnalyticsLevelMoshiAdapter()).add(KotlinJsonAdapterFactory()).build()
    private var currentRequest: HttpRequest? = null
    /**
     * Numbers each fetchConfig call; notifyListeners reports INITIALIZED only for the call that
     * got 0.
     */
    private var requestCounter: Int = 0

    // Initialisation/loading
    init {
        config.modules = defaultModules()
        Logger.log("ZcConfig", "ZC-default")

        // With no app context there are no preferences, and this takes the same error path as a
        // missing cached entry.
        val preferences = AdRuntime.instance.appContext?.getSharedPreferences("zc.json", Context.MODE_PRIVATE)
        val cachedConfig = preferences?.getString("zcConfig", null)
        val parsedConfig = cachedConfig?.let { parseConfig(it) }
        if (parsedConfig == null) {
            reportLoadError(true, installationId, SDKError.SDKErrorCode.ZC_SHARED_PREFERENCES_NOT_FOUND)
        } else {
            Logger.log("ZcConfig", "ZC from Cache")
            // Modules missing from the cached config fall back to their defaults
            val cachedModules = ModuleRegistry.modules.values.associate { it.name to (parsedConfig.modules[it.name] ?: it.defaultConfig) }
            this.config = ZCConfig (
                parsedConfig.general,
                cachedModules,
                parsedConfig.analytics
            )
            reportLoadOk(true, installationId)
        }
    }

    // Methods

    fun reset() {
        // Cancelling first keeps a response still in flight from overwriting the config after the
        // reset.
        currentRequest?.cancel()
        currentRequest = null
        // Restarting at 0 makes the next fetch notify INITIALIZED again, even if that fetch fails.
        requestCounter = 0
        synchronized(listeners) {
            listeners.clear()
        }
        this.installationId = null
        // Falls back to module defaults only; the cached JSON is not read again here.
        this.config = ZCConfig().apply {
            modules = defaultModules()
        }
    }

    private fun notifyListeners(requestId: Int) {
        val eventType = if(requestId == 0){ ConfigEventType.INITIALIZED } else {  ConfigEventType.UPDATED }
        Logger.log("ZcConfig", this.config.toString())
        synchronized(listeners) {
            // Iterating a copy lets a listener add or remove listeners from inside onConfigEvent
            // without changing the list being walked.
            listeners.toList().forEach { it.get()?.onConfigEvent(config, eventType) }
        }
    }

    fun fetchConfig(id: String?, onSuccess: ((Boolean) -> Unit)?) {
        // The counter advances even when id is null, so a failed first call still consumes 0.
        val requestId = requestCounter
        requestCounter += 1

        if (id != null) {
            // Trailing slashes are trimmed from the base, so a base ending in "/" gives no doubled
            // slash before "adsdk/<id>.json".
            val url = String.format("%s/adsdk/%s.json", System.getProperty(BASE_URL_PROPERTY, "https://config.example").trimEnd('/'), id)
            // Only the latest request is kept; an earlier one still running is cancelled.
            currentRequest?.cancel()
            val request = HttpRequest(url, HttpClient.HttpMethod.GET, null, null, 3000)
            currentRequest = request
            request.send { _, result ->
                val success = when (result) {
                    is ResultIO.Success -> {
                        val value = result.success as Pair<String, Any?>?
                        if (value != null) {
                            val parsedConfig = parseConfig(value.first)
                            if (parsedConfig != null) {
                                // The fetched config fully replaces the cached one; parseConfig
                                // has already filled in defaults for modules the server omitted.
                                this.config = parsedConfig
                                this.installationId = id
                                Logger.log("ZcConfig", "ZC-from-server")
                                // Saved before listeners run, so the cache already holds the new
                                // JSON when they react.
                                saveConfigJson(value.first)
                                notifyListeners(requestId)
                                onSuccess?.invoke(true)
                                reportLoadOk(false, id)
                                true
                            } else {
                                false
                            }
                        } else {
                            false
                        }
                    }
                    else -> false
                }

                // Covers transport errors, a null body and JSON that parseConfig rejects; the
                // previous config stays in place and listeners receive it anyway.
                if (!success) {
                    val errorCode = (result.failure as? SDKError)?.sdkErrorCode
                        ?: SDKError.SDKErrorCode.UNDEFINED
                    reportLoadError(false, id, errorCode)
                    notifyListeners(requestId)
                    onSuccess?.invoke(false)
                }
            }
        } else {
            // Reports the id of the last successful fetch, or none if there was none.
            reportLoadError(false, installationId, SDKError.SDKErrorCode.MISSING_INSTALLATION_ID)
            notifyListeners(requestId)
            onSuccess?.invoke(false)
        }
    }

    private fun saveConfigJson(json: String?): Boolean {
        val preferences = AdRuntime.instance.appContext?.getSharedPreferences("zc.json", Context.MODE_PRIVATE)
        // commit writes synchronously; false means either no context or a failed write.
        return preferences?.edit()?.putString("zcConfig", json)?.commit() ?: false
    }

    /**
     * Any exception, including one thrown by buildModules, turns into a null result rather than
     * reaching the caller.
     */
    fun parseConfig(json: String): ZCConfig? {
        return try {
            val parsedConfig = moshi.adapter(ZCConfig::class.java).fromJson(json)
            if (parsedConfig != null) {
                val decimalsLimitThreshold = 20
                // Clamped to 0..20: 25 becomes 20 and -3 becomes 0.
                val decimalsInitialPrecision = parsedConfig.general.location.maxPrecisionDecimals.coerceAtMost(decimalsLimitThreshold).coerceAtLeast(0)
                val activitiesLimitThreshold = 100
                // Clamped to 0..100: 150 becomes 100.
                val activitiesLimit = parsedConfig.general.motionActivity.maxNumberOfActivities.coerceAtMost(activitiesLimitThreshold).coerceAtLeast(0)
                val zcConfig = ZCConfig(
                        ZCConfigGeneral(
                                ZCConfigLocation(parsedConfig.general.location.enabled, decimalsInitialPrecision),
                                ZCConfigMotionActivity(activitiesLimit)
                        ),
                        buildModules(parsedConfig),
                        parsedConfig.analytics)
                zcConfig
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }

    @Throws(IOException::class)
    private fun buildModules(config: ZCConfig): Map<String, ModuleConfig?> {
        val mods = mutableListOf<Pair<String, ModuleConfig>?>()
        for (module in ModuleRegistry.modules.values) {
            // Moshi reads module sections as untyped maps; a section that is absent or not an
            // object is treated as missing.
            val moduleConfigMap = config.modules[module.name] as? Map<*, *>

            if(moduleConfigMap != null) {
                val type = moshi.adapter<Map<*, *>>(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))
                // Writing the map back to JSON lets Moshi decode it again as the module's own
                // configClass.
                val modConfigJSON = type.toJson(moduleConfigMap)
                val modConfig = moshi.adapter(module.configClass.java).fromJson(modConfigJSON) as ModuleConfig?
                if(modConfig != null)
                    // normalize lets each module adjust its own decoded values; a section that
                    // decodes to null leaves the module out of the map entirely, with no default.
                    mods.add(module.name to module.normalize(modConfig))
            } else {
                // a module missing from the config keeps its defaults
                module.defaultConfig?.let { mods.add(module.name to it) }
            }
        }
        return mods.requireNoNulls().toMap()
    }

    fun addListener(listener: ConfigEventListener): Boolean {
        pruneListeners()
        synchronized(listeners) {
            // Matching uses equals on the referent, so adding an equal listener twice returns
            // false and stores nothing.
            val isAdded = listeners.firstOrNull { it.get() == listener } == null
            if (isAdded)
                listeners.add(WeakReference(listener))
            return isAdded
        }
    }

    fun removeListener(listener: ConfigEventListener): Boolean {
        pruneListeners()
        var removed = false
        synchronized(listeners) {
            val others = mutableListOf<WeakReference<ConfigEventListener>>()
            // Rebuilding the list removes every entry equal to the listener, not just the first.
            for (it in listeners) {
                if (it.get() == listener) {
                    removed = true
                } else {
                    others.add(it)
                }
            }
            listeners.clear()
            listeners.addAll(others)
        }
        return removed
    }

    private fun pruneListeners() {
        synchronized(listeners) {
            // Walks a copy because removing from the list while iterating it directly would throw.
            listeners.toMutableList().forEach {
                if (it.get() == null) { listeners.remove(it) }
            }
        }
    }

    //Analytics methods
    private fun reportLoadOk(fromCache: Boolean, installationId: String?) {
        val params = mutableMapOf<String, Any?>()
        params["fromCache"] = fromCache
        // The key is left out, not stored as null, when there is no id.
        installationId?.let {params["installationId"] = it}
        val analyticsEvent = AnalyticsEvent("zc-load-ok", "ZC", AnalyticsCollector.Level.INFO, params)
        // If the runtime has no analytics collector, the event is dropped.
        AdRuntime.instance.analytics?.log(analyticsEvent)
    }

    private fun reportLoadError(fromCache: Boolean, installationId: String?, errorCode: SDKError.SDKErrorCode) {
        val params = mutableMapOf<String, Any?>()
        params["fromCache"] = fromCache
        // The code's rawValue is sent as a string.
        params["error"] = errorCode.rawValue.toString()
        installationId?.let {params["installationId"] = it}
        val analyticsEvent = AnalyticsEvent("zc-load-error", "ZC", AnalyticsCollector.Level.ERROR, params)
        AdRuntime.instance.analytics?.log(analyticsEvent)
    }

    fun defaultModules(): Map<String, Any?> {
        return ModuleRegistry.modules.values.associate { it.name to it.defaultConfig }.toMap()
    }
}
