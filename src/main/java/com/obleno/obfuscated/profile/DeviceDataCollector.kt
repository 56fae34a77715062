package com.obleno.obfuscated.profile

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Environment
import android.os.StatFs
import android.provider.Settings
import com.ad.core.AdRuntime
import com.obleno.obfuscated.utils.PermissionManager

/** Reads the device's state for the data collector; every reader answers null when the value cannot be read. */
internal object DeviceDataCollector {
    val instance: DeviceDataCollector get() = this

    /** The most accurate last-known fix, when a location permission is granted. */
    val minLocation: Location?
        get() = read(AdRuntime.appContext) { context ->
            if (!granted(context, Manifest.permission.ACCESS_FINE_LOCATION) && !granted(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                return@read null
            }
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            locationManager.getProviders(true).mapNotNull { locationManager.getLastKnownLocation(it) }.minByOrNull { it.accuracy }
        }

    /** Free bytes of the data partition. */
    fun getStorageInfo(context: Context?): Long? = read(context) { StatFs(Environment.getDataDirectory().path).availableBytes }

    /** Battery level in percent. */
    fun getBattery(context: Context?): Int? = read(context) {
        val battery = it.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return@read null
        val level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        if (level < 0 || scale <= 0) null else level * 100 / scale
    }

    /** Whether Bluetooth is enabled. */
    fun getBluetoothState(context: Context?): Boolean? = read(context) {
        (it.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter?.isEnabled
    }

    /** Whether Wi-Fi is enabled. */
    fun getWifiState(context: Context?): Boolean? = read(context) { (it.getSystemService(Context.WIFI_SERVICE) as? WifiManager)?.isWifiEnabled }

    /** Screen brightness, 0 to 1. */
    fun getScreenBrightness(context: Context?): Float? = read(context) {
        Settings.System.getInt(it.contentResolver, Settings.System.SCREEN_BRIGHTNESS) / 255f
    }

    /** Where the audio goes: "headphones", "bluetooth", "usb" or "speaker". */
    fun getAudioOutput(context: Context?): String? = read(context) {
        val types = (it.getSystemService(Context.AUDIO_SERVICE) as AudioManager).getDevices(AudioManager.GET_DEVICES_OUTPUTS).map { d -> d.type }
        when {
            types.any { t -> t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || t == AudioDeviceInfo.TYPE_WIRED_HEADSET } -> "headphones"
            types.any { t -> t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO } -> "bluetooth"
            types.any { t -> t == AudioDeviceInfo.TYPE_USB_DEVICE || t == AudioDeviceInfo.TYPE_USB_HEADSET } -> "usb"
            else -> "speaker"
        }
    }

    /** Whether the app may record audio. */
    fun getMicrophoneAuthorization(context: Context?): Boolean? = read(context) { granted(it, Manifest.permission.RECORD_AUDIO) }

    /** The names of the device's sensors. */
    fun getSensors(context: Context?): List<String>? = read(context) {
        (it.getSystemService(Context.SENSOR_SERVICE) as SensorManager).getSensorList(Sensor.TYPE_ALL).map { sensor -> sensor.name }
    }

    /** The address lines of the place at [location]. */
    @Suppress("DEPRECATION")
    fun getGeocodedPlacemarks(context: Context, location: Location): List<String>? = read(context) {
        Geocoder(it).getFromLocation(location.latitude, location.longitude, 1)?.firstOrNull()?.let { address ->
            (0..address.maxAddressLineIndex).map { line -> address.getAddressLine(line) }
        }
    }

    private fun granted(context: Context, permission: String) =
        PermissionManager.checkCompatPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    private fun <T> read(context: Context?, reader: (Context) -> T?): T? = try {
        context?.let(reader)
    } catch (e: Exception) {
        null
    }
}
