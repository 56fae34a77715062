/*
 * Describes the running device for a request. Each field defaults to a value read at construction
 * time from Build, the default TimeZone or the app's package info, and maps to a capitalized JSON
 * key.
 */
package com.obleno.core.analytics.internal.model.request

import android.content.pm.PackageManager
import android.os.Build
import com.ad.core.AdRuntime
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.TimeZone

@JsonClass(generateAdapter = true)
data class EndpointDemographic(
    @Json(name = "Make")
    val make: String? = Build.MANUFACTURER,
    @Json(name = "Model")
    val model: String? = Build.MODEL,
    @Json(name = "ModelVersion")
    val modelVersion: String? = Build.PRODUCT,
    @Json(name = "Timezone")
    val timeZone: String? = TimeZone.getDefault().id,
    @Json(name = "AppVersion")
    val appVersion: String? = AdRuntime.instance.appContext?.let {
        /**
         * If the package lookup throws, appVersion becomes null instead of construction failing; a
         * null appContext also leaves it null.
         */
        try {
            it.packageManager.getPackageInfo(
                it.packageName,
                PackageManager.GET_META_DATA
            ).versionName
        } catch (e: Exception) {
            null
        }
    },
    @Json(name = "Platform")
    val platform: String? = "Android",
    @Json(name = "PlatformVersion")
    val platformVersion: String? = Build.VERSION.SDK_INT.toString()
)
