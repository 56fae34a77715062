/*
 * Keeps an SDK-side on/off switch for a fixed set of permission names and gates Android permission
 * checks behind it. Every listed permission starts switched on. setPermission changes only a known
 * name and logs an analytics event first; unknown names are ignored. The check methods ask Android
 * only while the switch is on, and otherwise return 10001 instead of a platform result.
 */
package com.obleno.obfuscated.utils

import android.content.Context
import android.os.Build
import androidx.core.content.ContextCompat
import com.ad.core.AdRuntime
import com.ad.core.analytics.AnalyticsCollector
import com.ad.core.analytics.AnalyticsEvent
import java.util.LinkedHashMap

object PermissionManager {
    val instance: PermissionManager get() = this
    /**
     * Below Android 10 the activity-recognition permission is looked up under the Play services
     * name, and from Android 10 under the platform name.
     */
    private val activityRecognitionPermission = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) "com.google.android.gms.permission.ACTIVITY_RECOGNITION" else "android.permission.ACTIVITY_RECOGNITION"
    private val permissionStates = LinkedHashMap<String, Boolean>()

    private val runtimePermissions = listOf(
        "android.permission.INTERNET", 
        "android.permission.VIBRATE", 
        "android.permission.ACCESS_FINE_LOCATION", 
        "android.permission.RECORD_AUDIO", 
        "android.permission.WRITE_EXTERNAL_STORAGE", 
        "android.permission.CALL_PHONE", 
        "android.permission.READ_PHONE_STATE", 
        "android.permission.ACCESS_NETWORK_STATE", 
        "android.permission.ACCESS_WIFI_STATE", 
        "android.permission.ACCESS_COARSE_LOCATION", 
        "android.permission.BLUETOOTH", 
        activityRecognitionPermission, 
        "android.permission.WRITE_CONTACTS", 
        "android.permission.WRITE_CALENDAR", 
        "android.permission.CAMERA")

    init {
        permissionStates.putAll(runtimePermissions.map { p -> p to true })
    }

    fun setPermission(permission: String, value: Boolean){
        if (permissionStates.containsKey(permission)) {
            val analyticsEvent = AnalyticsEvent("permission-set", "INTEGRATION", AnalyticsCollector.Level.INFO, mapOf("permissionName" to permission, "permissionValue" to value))
            AdRuntime.instance.analytics?.log(analyticsEvent)
            permissionStates[permission] = value
        }
    }

    /**
     * checkCallingOrSelfPermission also passes when the process making an incoming IPC call holds
     * the permission.
     */
    fun checkPermission(context: Context, permission: String): Int {
        if (isGranted(permission)) {
            return context.checkCallingOrSelfPermission(permission)
        }
        // returned when the permission is switched off for the SDK
        return 10001
    }

    /**
     * Names outside the list never enter the map, so they count as not granted and the check
     * methods return 10001 for them too.
     */
    fun isGranted(permission: String): Boolean {
        return permissionStates[permission]?: false
    }

    fun checkCompatPermission(context: Context, permission: String): Int {
        if (isGranted(permission)) {
            return ContextCompat.checkSelfPermission(context, permission)
        }
        // returned when the permission is switched off for the SDK
        return 10001
    }
}
