/*
 * Uploads a device profile to the server. start copies the base URL and profile settings from the
 * collector config and registers a listener, so later config events replace them; stop unregisters
 * that listener and resets both. send checks that a base URL is set and that the profile is
 * enabled, and then fetches the advertising ID. It then runs a ProfilePayloadBuilder, whose
 * callback POSTs the built headers and bytes to the base URL followed by "profile". Each branch of
 * send ends by calling the completion block, with true only when the request result is a success.
 */
package com.obleno.obfuscated.profile

import com.ad.core.AdvertisingIdProvider
import com.ad.core.utils.phone.HttpRequest
import com.ad.core.utils.phone.ResultIO
import com.ad.core.utils.phone.SDKError
import com.obleno.core.zc.model.ZCConfig
import com.obleno.datacollector.config.ConfigDataCollector
import com.obleno.datacollector.config.ConfigProfile
import com.obleno.datacollector.internal.model.ProfileEndpointModel
import com.obleno.obfuscated.events.EventLogger
import com.obleno.obfuscated.logging.Logger
import com.obleno.obfuscated.utils.HttpClient
import com.obleno.obfuscated.zcconfig.ConfigEventListener
import com.obleno.obfuscated.zcconfig.ConfigEventType
import com.obleno.obfuscated.zcconfig.ZcConfigManager
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

public class ProfileManager {
    /**
     * Null until start runs and again after stop; send treats null as a malformed URL.
     */
    private var baseUrl: String? = null
    private var profileConfig: ConfigProfile = ConfigProfile()
    /**
     * The same listener object is kept so that stop removes exactly the instance that start added.
     */
    private val configListener: ConfigEventListener = ConfigListener()

    public companion object {
        // Built once and shared; ProfilePayloadBuilder uses it for the JSON format, and
        // KotlinJsonAdapterFactory maps the Kotlin model by reflection.
        internal val adapter: JsonAdapter<ProfileEndpointModel> = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(ProfileEndpointModel::class.java)
    }

    public fun getProfileConfig(): ConfigProfile = profileConfig

    /**
     * Overwrites both fields together; it is called from start and from every config event.
     */
    private fun applyConfig(config: ConfigDataCollector) {
        Logger.instance.log("Collector", "profile enabled:${config.enabled}")
        baseUrl = config.baseURL
        profileConfig = config.endpoints.profile
    }

    public fun start(configDataCollector: ConfigDataCollector) {
        applyConfig(configDataCollector)
        ZcConfigManager.instance.addListener(configListener)
    }

    public fun send(completionBlock: (Boolean) -> Unit) {
        val baseUrlString = baseUrl
        if (baseUrlString == null) {
            EventLogger.UploadReporter.reportError(SDKError.SDKErrorCode.MALFORMED_URL, "profile")
            completionBlock(false)
            return
        }
        // A disabled profile returns false without reporting an error, unlike the missing URL
        // case.
        if (!profileConfig.enabled) {
            completionBlock(false)
            return
        }
        EventLogger.UploadReporter.reportStart("profile")
        // A non-empty base without a trailing slash gains one, so a base "x/api" becomes "x/api/"
        // and the request goes to "x/api/profile"; an empty base stays empty and the URL is just
        // "profile".
        var normalizedBaseUrl = baseUrlString
        if (normalizedBaseUrl.isNotEmpty() && !normalizedBaseUrl.endsWith("/")) {
            normalizedBaseUrl += "/"
        }
        // profileConfig is read inside this callback, so the data format is whatever config is
        // current when the ID arrives, which may differ from the config at the time send was
        // called.
        AdvertisingIdProvider.instance.fetchAdvertisingId { listenerId, limitAdTracking ->
            val builder = ProfilePayloadBuilder(
                listenerId = listenerId,
                limitAdTracking = limitAdTracking,
                dataFormat = profileConfig.dataFormat,
                blockCallback = { success, headerFields, payload ->
                    if (success) {
                        val request = HttpRequest(
                            normalizedBaseUrl + "profile",
                            HttpClient.HttpMethod.POST,
                            headerFields,
                            payload,
                            60000
                        )
                        request.send { _, result ->
                            if (result is ResultIO.Success) {
                                EventLogger.UploadReporter.reportOk("profile")
                                completionBlock(true)
                            } else {
                                // A failure that is not an SDKError is reported with a null error
                                // code.
                                val error = result.failure
                                EventLogger.UploadReporter.reportError(
                                    (error as? SDKError)?.sdkErrorCode,
                                    "profile"
                                )
                                completionBlock(false)
                            }
                        }
                    } else {
                        EventLogger.UploadReporter.reportError(
                            SDKError.SDKErrorCode.BAD_DATA_AFTER_SERIALIZATION,
                            "profile"
                        )
                        completionBlock(false)
                    }
                }
            )
            // Collection runs on the IO dispatcher inside buildPayload, so the builder callback
            // and the request start from the main thread.
            CoroutineScope(Dispatchers.Main).launch {
                builder.buildPayload()
            }
        }
    }

    /**
     * Removing the listener first keeps a late config event from refilling the fields that are
     * reset below.
     */
    public fun stop() {
        ZcConfigManager.instance.removeListener(configListener)
        baseUrl = null
        profileConfig = ConfigProfile()
    }

    /**
     * Same as send, but the result is discarded.
     */
    public fun sendSilently() {
        send { }
    }

    /**
     * An inner class, so that applyConfig can write this manager's fields.
     */
    private inner class ConfigListener : ConfigEventListener {
        override fun onConfigEvent(zcConfig: ZCConfig, eventType: ConfigEventType) {
            // A missing module entry, or one of another type, falls back to a default
            // ConfigDataCollector, so such an event replaces the URL and profile settings with
            // that default's values.
            val dataCollectorConfig = zcConfig.modules[EventLogger.UploadReporter.getModuleId()] as? ConfigDataCollector
                ?: ConfigDataCollector()
            applyConfig(dataCollectorConfig)
        }
    }
}
