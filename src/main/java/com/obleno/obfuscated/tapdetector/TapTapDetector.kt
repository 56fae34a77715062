/*
 * Detects a tap-tap gesture for an interactive ad, using both a local accelerometer detector and a
 * paired wearable reached through the Wearable message API. Each of start, stop, resume and pause
 * adds or removes the wearable message listener, sends a matching path message tagged with this
 * detector's tag, and then forwards the call to the accelerometer bridge. Detections and errors
 * arrive either as DetectorAlgorithm callbacks from the bridge or as wearable messages. Both
 * routes end in notifyDetected or notifyError, which report to the controller's listener and
 * release the detector.
 */
package com.obleno.obfuscated.tapdetector

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.os.Build
import android.os.Parcel
import android.os.VibrationEffect
import android.os.Vibrator
import com.ad.core.AdRuntime
import com.obleno.interactivead.internal.detection.DetectorController
import com.obleno.interactivead.internal.model.DetectionResult
import com.obleno.interactivead.internal.model.DetectorParams
import com.obleno.interactivead.internal.model.MethodTypeData
import com.obleno.interactivead.internal.model.TapTapParams
import com.obleno.obfuscated.sensor.AccelerometerDetector
import com.obleno.obfuscated.ad.millisToSeconds
import com.obleno.obfuscated.utils.PermissionManager
import com.obleno.obfuscated.parcel.ParcelableLabel
import com.obleno.obfuscated.parcel.ParcelableNamedPair
import com.obleno.obfuscated.algorithm.DetectorAlgorithm
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.Wearable
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference

internal class TapTapDetector(methodTypeData: MethodTypeData) : DetectorController(), DetectorAlgorithm.DetectorAlgorithmListener {

    override val methodTypeData: MethodTypeData = methodTypeData

    /**
     * Fixed value, unlike initialInactivityTime, which is read from params.
     */
    override val additionalTime = 10.0

    /**
     * Converted from milliseconds through millisToSeconds; it is null when params is not a
     * DetectorParams or has no inactivity time.
     */
    override val initialInactivityTime: Double? = (methodTypeData.params as? DetectorParams)?.initialInactivityTimeInMillis?.millisToSeconds()

    private val detectorBridge = AccelerometerDetector(context = AdRuntime.appContext)

    protected val tag: String = "TapTapDetector"

    init {
        // The bridge holds this detector only weakly, and its onReady, onDetected and other
        // callbacks reach this object through that reference.
        detectorBridge.listenerRef = WeakReference(this)
    }

    override fun start() {
        AdRuntime.appContext?.let {
            Wearable.getMessageClient(it).addListener(messageListener)
        }

        // The message is sent in a coroutine, so start returns before it goes out, and nothing is
        // sent while wearMessenger is null.
        GlobalScope.launch {
            wearMessenger?.sendMessage("/start-detector", null, ParcelableLabel(tag))
        }

        detectorBridge.startSensing()
    }

    override fun stop() {
        AdRuntime.appContext?.let {
            Wearable.getMessageClient(it).removeListener(messageListener)
        }
        GlobalScope.launch {
            wearMessenger?.sendMessage("/stop-detector", null, ParcelableLabel(tag))
        }
        detectorBridge.stopSensing()
    }

    override fun resume() {
        AdRuntime.appContext?.let {
            Wearable.getMessageClient(it).addListener(messageListener)
        }
        GlobalScope.launch {
            wearMessenger?.sendMessage("/resume-detector", null, ParcelableLabel(tag))
        }
        // Resuming only notifies the bridge, unlike start, which calls startSensing.
        detectorBridge.notifyStarted()
    }

    override fun pause() {
        AdRuntime.appContext?.let {
            Wearable.getMessageClient(it).removeListener(messageListener)
        }

        GlobalScope.launch {
            wearMessenger?.sendMessage("/pause-detector", null, ParcelableLabel(tag))
        }
        detectorBridge.notifyStopped()
    }

    override fun onEvent(detector: DetectorAlgorithm, event: Any) {
        // Only String events count as errors, and they carry no throttle pair; events of any other
        // type are ignored.
        if (event is String) notifyError(event, null)
    }

    /**
     * The payload is a marshalled ParcelableNamedPair. Messages whose first value differs from tag
     * are ignored, as are paths other than the two below.
     */
    private val messageListener = MessageClient.OnMessageReceivedListener { messageEvent ->
        val data = messageEvent.data
        val creator = ParcelableNamedPair.CREATOR
        val parcel = Parcel.obtain()
        parcel.unmarshall(data, 0, data.size)
        // The read position is rewound to 0 after unmarshall so that createFromParcel reads from
        // the start.
        parcel.setDataPosition(0)
        val message = creator.createFromParcel(parcel)
        parcel.recycle()
        if(message.first == tag) {
            when (messageEvent.path) {
                "/did-detect" -> {
                    // Wearable detections carry the throttle pair, while local detections through
                    // onDetected pass null.
                    notifyDetected(0, Pair("aw_0_awz.wsdk", "1"))
                }
                "/on-error" -> {
                    // Falls back to "Unknown Error" when the message has no second value.
                    notifyError(message.second ?: "Unknown Error", Pair("aw_0_awz.wsdk", "1"))
                }
            }
        }
    }

    private fun notifyDetected(code: Int, throttleParams: Pair<String, String>?) {
        val params = methodTypeData.params as? TapTapParams

        // Vibration is skipped only when params is a TapTapParams with vibrate set to false; null
        // or other params still vibrate.
        if (params?.vibrate != false) { // Vibrate by default or if specified in params
            AdRuntime.appContext?.let {
                if(PermissionManager.checkCompatPermission(it, Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED){
                    val vibrator = it.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                    // On API 26 and above, a 500 ms one-shot effect is used with alarm-usage
                    // attributes; older versions call the plain 500 ms vibrate.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val vibrationEffect = VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE)
                        val attrib =
                            AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setUsage(AudioAttributes.USAGE_ALARM).build()
                        vibrator?.vibrate(vibrationEffect, attrib)
                    } else{
                        vibrator?.vibrate(500)
                    }
                }
            }
        }

        listenerRef?.get()?.onDetected(this, code)

        val eventParams = mutableMapOf<String, String>()
        // Seconds are scaled and truncated, so 3.2567 s becomes "3256".
        eventParams["tapTapTimeOffset"] = (timeSource.elapsedSeconds * 1000).toLong().toString()
        throttleParams?.let {
            eventParams[it.first] = it.second
        }

        listenerRef?.get()?.onEvent(this, DetectionResult.DETECTED, eventParams)
        // Stopping removes the wearable listener, tells the wearable to stop and stops sensing
        // before release.
        stop()
        release()
    }

    private fun notifyError(error: String, throttleParams: Pair<String, String>?) {
        // The map is null when there is no throttle pair, so onEvent then receives null.
        val params = throttleParams?.let {
            mutableMapOf(it)
        }

        listenerRef?.get()?.onError(this, Error(error))
        listenerRef?.get()?.onEvent(this, DetectionResult.ERROR, params)
        // Unlike notifyDetected, the error path releases without calling stop.
        release()
    }

    /**
     * The wearable listener is removed here because release on its own does not do it in this
     * class.
     */
    override fun onDestroyed(detectorAlgorithm: DetectorAlgorithm) {
        AdRuntime.appContext?.let {
            Wearable.getMessageClient(it).removeListener(messageListener)
        }
        release()
    }

    override fun onDetected(detectorAlgorithm: DetectorAlgorithm, results: List<String>) {
        notifyDetected(0, null)
    }

    override fun onReady(detectorAlgorithm: DetectorAlgorithm) {
        listenerRef?.get()?.onStarted(this)
    }

    override fun onPaused(detectorAlgorithm: DetectorAlgorithm) {
        listenerRef?.get()?.onPaused(this)
    }

    override fun onResumed(detectorAlgorithm: DetectorAlgorithm) {
        listenerRef?.get()?.onResumed(this)
    }

    /**
     * An abort is reported to the listener as a stop.
     */
    override fun onAborted(detectorAlgorithm: DetectorAlgorithm) {
        listenerRef?.get()?.onStopped(this)
    }
}
