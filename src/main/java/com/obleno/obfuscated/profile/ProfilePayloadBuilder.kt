/*
 * Gathers app, device, locale, carrier and consent details into a profile record and serializes it
 * as JSON or protobuf for ProfileManager to upload. buildPayload does all of this on the IO
 * dispatcher. It then calls blockCallback with true, the header map and the bytes; if an exception
 * escapes, it calls blockCallback with false, an empty map and an empty array. The identity,
 * version, timestamp and consent values go both into the HTTP headers and into HeaderFieldsModel
 * in the body. Several reads catch their own exceptions and fall back to null or "unknown" rather
 * than aborting the build.
 */
package com.obleno.obfuscated.profile

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.TelephonyManager
import com.ad.core.AdRuntime
import com.obleno.datacollector.config.DataFormatEnum
import com.obleno.datacollector.internal.model.CarrierModel
import com.obleno.datacollector.internal.model.HeaderFieldsModel
import com.obleno.datacollector.internal.model.LocaleModel
import com.obleno.datacollector.internal.model.PrivacyRegulationsModel
import com.obleno.datacollector.internal.model.ProfileEndpointModel
import com.obleno.obfuscated.config.OblenoRuntime
import com.obleno.obfuscated.zcconfig.ZcConfigManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Currency
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * One build per instance: listenerId and limitAdTracking come from the advertising ID fetch, and
 * dataFormat picks both the Content-Type and the serializer.
 */
internal class ProfilePayloadBuilder(
    private val listenerId: String?,
    private val limitAdTracking: Boolean,
    private val dataFormat: DataFormatEnum,
    private val blockCallback: (Boolean, Map<String, String>, ByteArray) -> Unit
) {
    // Reads VERSION_NAME reflectively from the given BuildConfig class, if it is present.
    private fun readBuildConfigVersion(buildConfigString: String): String? =
        try {
            // VERSION_NAME is a static field, so it is read with a null receiver; a missing class
            // or field gives null through the catch, and a non-String value gives null through the
            // safe cast.
            Class.forName(buildConfigString).getDeclaredField("VERSION_NAME").get(null) as? String
        } catch (e: Exception) {
            null
        }

    suspend fun buildPayload() {
        try {
            // The IO block returns a Pair that is unpacked here, so the callback below runs back
            // in the caller's context.
            val (headerFields, payload) = withContext(Dispatchers.IO) {
                // The first BuildConfig found wins, and "UNKNOWN" is used if neither exists. This
                // SDK version becomes the ClientVersion header, while the body's clientVersion
                // holds the host app's version instead.
                val sdkVersion = readBuildConfigVersion("com.obleno.sdk.BuildConfig")
                    ?: readBuildConfigVersion("com.ad.core.BuildConfig")
                    ?: "UNKNOWN"
                val clientTimestamp = System.currentTimeMillis()
                val gdprConsentValue = OblenoRuntime.gdprConsent.rawValue
                val ccpaConsentValue = OblenoRuntime.ccpaConfig.stringValue()
                val context = AdRuntime.appContext
                // This yields "versionName:versionCode", for example "1.4.2:57". A failed lookup
                // is interpolated as "null", for example "null:57", and a null context makes the
                // whole value null.
                val clientVersion = context?.let {
                    val versionName = try {
                        it.packageManager.getPackageInfo(it.packageName, PackageManager.GET_META_DATA).versionName
                    } catch (e: Exception) {
                        null
                    }
                    val versionCode = try {
                        it.packageManager.getPackageInfo(it.packageName, PackageManager.GET_META_DATA).versionCode
                    } catch (e: Exception) {
                        null
                    }
                    "$versionName:$versionCode"
                }
                val playerId = OblenoRuntime.playerId
                val installationId = ZcConfigManager.instance.installationId
                // A missing listener or installation ID becomes an empty string, while a missing
                // player ID becomes "UNKNOWN". Content-Type is protobuf only for PROTOBUF and JSON
                // for every other format.
                val headerFieldsMap = mapOf(
                    "ListenerID" to (listenerId ?: ""),
                    "LimitAdTracking" to limitAdTracking.toString(),
                    "PlayerID" to (playerId ?: "UNKNOWN"),
                    "InstallationID" to (installationId ?: ""),
                    "SchemaVersion" to 2.toString(),
                    "ClientVersion" to sdkVersion,
                    "Timestamp" to clientTimestamp.toString(),
                    "GDPRConsentValue" to gdprConsentValue,
                    "CCPAConsentValue" to ccpaConsentValue,
                    "Content-Type" to if (dataFormat == DataFormatEnum.PROTOBUF) "application/x-protobuf" else "application/json"
                )
                // The same values, with the same fallbacks, as the header map above, passed
                // positionally, so their order must match HeaderFieldsModel's constructor.
                val content = HeaderFieldsModel(
                    listenerId ?: "",
                    limitAdTracking,
                    playerId ?: "UNKNOWN",
                    installationId ?: "",
                    2,
                    sdkVersion,
                    clientTimestamp,
                    PrivacyRegulationsModel(gdprConsentValue, ccpaConsentValue)
                )
                val packageName = context?.packageName
                val dataCollector = DeviceDataCollector.instance
                val storageInfo = dataCollector.getStorageInfo(context)
                val battery = dataCollector.getBattery(context)
                val bluetooth = dataCollector.getBluetoothState(context)
                val wifi = dataCollector.getWifiState(context)
                // A null context or any exception, such as a failed cast of the system service,
                // gives a null carrier; an empty or null operator name or SIM country becomes
                // "unknown".
                val carrier = if (context != null) {
                    try {
                        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                        CarrierModel(
                            telephonyManager.networkOperatorName?.ifEmpty { "unknown" } ?: "unknown",
                            telephonyManager.simCountryIso?.ifEmpty { "unknown" } ?: "unknown",
                            telephonyManager.networkOperator
                        )
                    } catch (e: Exception) {
                        null
                    }
                } else {
                    null
                }
                // API 24 and above take the first entry of the locale list, older versions use the
                // single configuration locale, and a null result falls back to the JVM default.
                val currentLocale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    context?.resources?.configuration?.locales?.get(0)
                } else {
                    context?.resources?.configuration?.locale
                } ?: Locale.getDefault()
                // Currency.getInstance throws for a locale without a country, so a language-only
                // locale such as "en" gives "unknown".
                val currency = try {
                    Currency.getInstance(currentLocale).currencyCode
                } catch (e: Exception) {
                    "unknown"
                }
                val timezone = try {
                    // This gives the short standard-time name, since the daylight flag is false
                    // even while DST is in effect.
                    TimeZone.getDefault().getDisplayName(false, 0)
                } catch (e: Exception) {
                    "unknown"
                }
                // Holds the DST shift in milliseconds while DST is active now, for example 3600000
                // in a zone with a one-hour shift, and 0 otherwise.
                val dstValue = if (TimeZone.getDefault().inDaylightTime(Date())) {
                    TimeZone.getDefault().dstSavings
                } else {
                    0
                }
                val localeInfo = LocaleModel(
                    currentLocale.displayName,
                    currentLocale.language,
                    currentLocale.country,
                    currency,
                    dstValue,
                    timezone
                )
                val screenBrightness = dataCollector.getScreenBrightness(context)
                val deviceId = Build.DEVICE
                val audioOutput = dataCollector.getAudioOutput(context)
                val microphoneAuthorization = dataCollector.getMicrophoneAuthorization(context)
                val sensorList = dataCollector.getSensors(context)
                // All arguments are positional, so reordering or inserting a field in
                // ProfileEndpointModel silently shifts these values.
                val profileEndpoint = ProfileEndpointModel(
                    content,
                    packageName,
                    clientVersion,
                    null,
                    storageInfo,
                    battery,
                    bluetooth,
                    wifi,
                    carrier,
                    localeInfo,
                    screenBrightness,
                    deviceId,
                    audioOutput,
                    microphoneAuthorization,
                    Build.MODEL,
                    Build.MANUFACTURER,
                    Build.BOARD,
                    Build.BRAND,
                    Build.PRODUCT,
                    Build.VERSION.RELEASE,
                    sensorList,
                    null
                )
                val payloadBytes = when (dataFormat) {
                    // The shared Moshi adapter writes the JSON, which is encoded as UTF-8.
                    DataFormatEnum.JSON -> ProfileManager.adapter.toJson(profileEndpoint).toByteArray(Charsets.UTF_8)
                    // A null protoStructure yields an empty byte array, which is still passed on
                    // as a success.
                    DataFormatEnum.PROTOBUF -> profileEndpoint.protoStructure?.toByteArray() ?: "".toByteArray(Charsets.UTF_8)
                }
                Pair(headerFieldsMap, payloadBytes)
            }
            blockCallback(true, headerFields, payload)
        } catch (e: Exception) {
            // Any exception thrown during collection or serialization lands here and is reported
            // as a failure with no headers and an empty body.
            blockCallback(false, emptyMap(), ByteArray(0))
        }
    }
}
