package com.obleno.obfuscated.profile

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.ad.core.AdRuntime
import com.ad.core.AdvertisingIdProvider
import com.ad.core.utils.phone.SDKError
import com.obleno.core.zc.model.ZCConfigGeneral
import com.obleno.datacollector.config.ConfigDataCollector
import com.obleno.datacollector.config.ConfigTracking
import com.obleno.datacollector.internal.model.TrackingEndpointModel
import com.obleno.obfuscated.events.EventLogger
import com.obleno.obfuscated.logging.Logger
import com.obleno.obfuscated.utils.PermissionManager
import com.obleno.obfuscated.zcconfig.ConfigEventListener
import com.obleno.obfuscated.zcconfig.ZcConfigManager
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

class LocationTracker {

    companion object {
        val trackingModelJsonAdapter: JsonAdapter<TrackingEndpointModel> =
            Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(TrackingEndpointModel::class.java)
    }

    private var baseUrl: String? = null
    var trackingConfig: ConfigTracking = ConfigTracking()
        private set
    var generalConfig: ZCConfigGeneral = ZCConfigGeneral()
        private set
    private var locationManager: LocationManager? = null
    private var running: Boolean = false

    private val configListener = ConfigEventListener { zcConfig, _ ->
        val collectorConfig = zcConfig.modules[EventLogger.UploadReporter.getModuleId()] as? ConfigDataCollector
            ?: ConfigDataCollector()
        applyBaseConfig(collectorConfig)
    }

    private val handler = Handler(Looper.getMainLooper())

    // Checks every second until a location permission is granted, then starts the updates
    private val permissionPoller = object : Runnable {
        override fun run() {
            val context = AdRuntime.instance.appContext
            if (context != null &&
                (
                    PermissionManager.instance.checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED ||
                        PermissionManager.instance.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED
                    )
            ) {
                stopLocationUpdates()
                startLocationUpdates()
                return
            }
            handler.postDelayed(this, 1000L)
        }
    }

    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            sendLocation(location) { _ -> }
        }

        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        }

        override fun onProviderEnabled(provider: String) {
        }

        override fun onProviderDisabled(provider: String) {
        }
    }

    fun startTracking(configDataCollector: ConfigDataCollector) {
        Logger.log("Collector", "tracking enabled:${configDataCollector.enabled}")
        applyBaseConfig(configDataCollector)
        ZcConfigManager.instance.addListener(configListener)
        if (generalConfig.location.enabled) {
            val minLocation = DeviceDataCollector.instance.minLocation
            if (minLocation != null) {
                sendLocation(minLocation) { _ -> }
            }
        }
        setTrackingEnabled(true)
    }

    fun sendLocation(location: Location, completionBlock: (Boolean) -> Unit) {
        val url = baseUrl
        if (url != null) {
            if (!trackingConfig.enabled) {
                completionBlock(false)
                return
            }
            EventLogger.UploadReporter.reportStart("tracking")
            val normalizedUrl = if (url.isNotEmpty() && url.last() != '/') "$url/" else url
            val action = SendLocationAction(normalizedUrl, this, location, completionBlock)
            AdvertisingIdProvider.instance.fetchAdvertisingId(action)
        } else {
            EventLogger.UploadReporter.reportError(SDKError.SDKErrorCode.MALFORMED_URL, "tracking")
            completionBlock(false)
        }
    }

    fun setTrackingEnabled(enable: Boolean) {
        running = enable
        stopLocationUpdates()
        if (running) {
            if (!generalConfig.location.enabled) {
                running = false
                return
            }
            if (!trackingConfig.enabled) {
                running = false
                return
            }
            startLocationUpdates()
        }
    }

    fun stopTracking() {
        ZcConfigManager.instance.removeListener(configListener)
        setTrackingEnabled(false)
    }

    private fun startLocationUpdates(): Boolean {
        val context = AdRuntime.instance.appContext
        if (context != null &&
            (
                PermissionManager.instance.checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED ||
                    PermissionManager.instance.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED
                )
        ) {
            return try {
                val service = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                this.locationManager = service
                val minUpdateInterval = (trackingConfig.minUploadInterval * 1000).toLong()
                val criteria = Criteria().apply {
                    setPowerRequirement(Criteria.POWER_LOW)
                    setAccuracy(Criteria.ACCURACY_MEDIUM)
                    setSpeedRequired(true)
                    setAltitudeRequired(true)
                    setBearingRequired(false)
                    setCostAllowed(false)
                }
                locationManager?.requestLocationUpdates(minUpdateInterval, 1f, criteria, locationListener, Looper.getMainLooper())
                true
            } catch (_: Exception) {
                handler.postDelayed(permissionPoller, 1000L)
                false
            }
        }
        handler.postDelayed(permissionPoller, 1000L)
        return false
    }

    private fun stopLocationUpdates() {
        handler.removeCallbacks(permissionPoller)
        try {
            locationManager?.removeUpdates(locationListener)
        } catch (_: Exception) {
        }
        locationManager = null
    }

    private fun applyBaseConfig(configDataCollector: ConfigDataCollector) {
        baseUrl = configDataCollector.baseURL
        generalConfig = ZcConfigManager.instance.config.general
        trackingConfig = configDataCollector.endpoints.tracking
    }
}
