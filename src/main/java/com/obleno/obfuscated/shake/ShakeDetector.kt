/*
 * Detects a shake gesture for an interactive ad, either from the local shake sensor or from a
 * paired wearable, and reports it to the controller's listener. Sensor algorithm callbacks are
 * forwarded to that listener as started, paused, resumed, stopped or error. A detection, whether
 * from the sensor or from a "/did-detect" wear message, may vibrate the device, reports the
 * attempt and a tracking event with the time offset, then stops and releases the detector. start,
 * pause, resume and stop each update the wear message listener, send a matching command to the
 * wearable in a background coroutine, and drive the sensor.
 */
package com.obleno.obfuscated.shake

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
import com.obleno.interactivead.internal.model.ShakeParams
import com.obleno.obfuscated.algorithm.DetectorAlgorithm
import com.obleno.obfuscated.utils.PermissionManager
import com.obleno.obfuscated.parcel.ParcelableString
import com.obleno.obfuscated.parcel.ParcelableStringPair
import com.obleno.obfuscated.sensor.ShakeSensor
import com.obleno.obfuscated.sensor.ShakeSettings
import com.obleno.obfuscated.ad.millisToSeconds
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.Wearable
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference

class ShakeDetector(
    override val methodTypeData: MethodTypeData,
    shakeDetectorSettings: ShakeSettings
) : DetectorController(), DetectorAlgorithm.DetectorAlgorithmListener {

    /**
     * Null when params are not DetectorParams; otherwise the inactivity time converted from
     * milliseconds to seconds.
     */
    override val initialInactivityTime: Double? = (methodTypeData.params as? DetectorParams)?.let { params ->
        params.initialInactivityTimeInMillis.millisToSeconds()
    }
    override val additionalTime: Double = 10.0
    private val shakeSensor: ShakeSensor = ShakeSensor(shakeDetectorSettings, AdRuntime.appContext)
    /**
     * Sent with every wear command and compared with the first string of each incoming wear
     * message, so messages carrying another value are ignored.
     */
    protected val tag = "ShakeDetector"

    /** DetectorAlgorithmListener */

    override fun onReady(detectorAlgorithm: DetectorAlgorithm) {
        this.listenerRef?.get()?.onStarted(this)
    }

    override fun onPaused(detectorAlgorithm: DetectorAlgorithm) {
        this.listenerRef?.get()?.onPaused(this)
    }

    override fun onResumed(detectorAlgorithm: DetectorAlgorithm) {
        this.listenerRef?.get()?.onResumed(this)
    }

    /**
     * Removes the wear message listener before releasing the detector.
     */
    override fun onDestroyed(detectorAlgorithm: DetectorAlgorithm) {
        unregisterListener()
        this.release()
    }

    override fun onAborted(detectorAlgorithm: DetectorAlgorithm) {
        this.listenerRef?.get()?.onStopped(this)
    }

    /**
     * Only String events are treated as errors; events of any other type are dropped.
     */
    override fun onEvent(detectorAlgorithm: DetectorAlgorithm, event: Any) {
        if (event is String) {
            this.onError(event)
        }
    }

    /**
     * The timings are not used; a sensor detection is reported as attempt 0 with no extra tracking
     * parameter.
     */
    override fun onDetected(detectorAlgorithm: DetectorAlgorithm, timings: List<String>) {
        this.onShakeDetected(0)
    }

    /** Shared events and listeners */

    private fun onShakeDetected(attempt: Int, extraParam: Pair<String, String>? = null) {

        // Vibrates unless params are ShakeParams with vibrate set to false; other param types and
        // a null vibrate both lead to vibration.
        if ((this.methodTypeData.params as? ShakeParams)?.vibrate != false) {
            // Vibrate
            AdRuntime.appContext?.let { context ->
                val permissionStatus = PermissionManager.checkCompatPermission(context, "android.permission.VIBRATE")
                if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
                    val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                    // API 26 and later use a 500 ms one-shot effect with alarm usage attributes;
                    // older versions use the plain millisecond overload with the same duration.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val vibrationEffectDuration = 500L
                        val vibrationEffect = VibrationEffect.createOneShot(vibrationEffectDuration, VibrationEffect.DEFAULT_AMPLITUDE)
                        val attributes = AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_ALARM).build()
                        vibrator?.vibrate(vibrationEffect, attributes)
                    } else {
                        vibrator?.vibrate(500)
                    }
                }
            }
        }

        // Listener callbacks
        this.listenerRef?.get()?.onDetected(this, attempt)

        // Event tracking
        val shakeTimeOffset = (this.timeSource.elapsedSeconds * 1_000).toLong()
        // The offset is elapsed seconds truncated to whole milliseconds, e.g. 2.3456 s gives
        // "2345"; a wear detection adds one more key to this map.
        val trackingParams = mutableMapOf("shakeTimeOffset" to shakeTimeOffset.toString())
        extraParam?.let { trackingParams[it.first] = it.second }
        this.listenerRef?.get()?.onEvent(this, DetectionResult.DETECTED, trackingParams)

        // Book keeping
        this.stop()
        // stop runs first so the wearable is told to stop and the sensor halts before the detector
        // is released.
        this.release()
    }

    private fun onError(errorMessage: String, extraParam: Pair<String, String>? = null) {
        // The tracking map is null when no extra parameter is given, so sensor errors send no
        // tracking data.
        val trackingEvent = if (extraParam != null) mutableMapOf(extraParam) else null
        this.listenerRef?.get()?.onError(this, Error(errorMessage))
        this.listenerRef?.get()?.onEvent(this, DetectionResult.ERROR, trackingEvent)
        this.release()
    }

    /** Wear messaging */

    private fun unregisterListener() {
        AdRuntime.appContext?.let { context ->
            Wearable.getMessageClient(context).removeListener(this.messageListener)
        }
    }

    // Handles messages from a paired wearable that are addressed to this detector's tag
    private val messageListener: MessageClient.OnMessageReceivedListener = MessageClient.OnMessageReceivedListener { messageEvent ->
        val data = messageEvent.data
        // The message bytes are unmarshalled into a pooled Parcel, rewound to the start, read as a
        // string pair, and the parcel is recycled once read.
        val creator = ParcelableStringPair.CREATOR
        val parcel = Parcel.obtain()
        parcel.unmarshall(data, 0, data.size)
        parcel.setDataPosition(0)
        val message = creator.createFromParcel(parcel)
        parcel.recycle()
        if (message.first == this.tag) {
            // Only these two paths act and any other path is ignored; both pass an extra tracking
            // pair, and a missing error text becomes "Unknown Error".
            when (messageEvent.path) {
                "/on-error" -> this.onError(message.second ?: "Unknown Error", Pair("aw_0_awz.wsdk", "1"))
                "/did-detect" -> this.onShakeDetected(0, Pair("aw_0_awz.wsdk", "1"))
            }
        }
    }

    init {
        // The sensor holds only a weak reference, so it does not keep this detector reachable.
        shakeSensor.register(WeakReference(this))
    }

    /** DetectorController */

    override fun start() {
        AdRuntime.appContext?.let { context ->
            Wearable.getMessageClient(context).addListener(this.messageListener)
        }
        // The send runs in GlobalScope, so it is not tied to this detector's lifetime and may
        // finish after the sensor call below; a null wearMessenger sends nothing.
        GlobalScope.launch {
            this@ShakeDetector.wearMessenger?.sendMessage("/start-detector", null, ParcelableString(tag))
        }
        shakeSensor.start()
    }

    override fun pause() {
        // While paused the wear listener is removed, so wear messages are not handled until resume
        // adds it back.
        this.unregisterListener()
        GlobalScope.launch {
            this@ShakeDetector.wearMessenger?.sendMessage("/pause-detector", null, ParcelableString(tag))
        }
        shakeSensor.pause()
    }

    override fun resume() {
        AdRuntime.appContext?.let { context ->
            Wearable.getMessageClient(context).addListener(this.messageListener)
        }
        GlobalScope.launch {
            this@ShakeDetector.wearMessenger?.sendMessage("/resume-detector", null, ParcelableString(tag))
        }
        shakeSensor.resume()
    }

    override fun stop() {
        // The wear listener is removed here as well, so wear messages that arrive after stop are
        // not handled.
        this.unregisterListener()
        GlobalScope.launch {
            this@ShakeDetector.wearMessenger?.sendMessage("/stop-detector", null, ParcelableString(tag))
        }
        shakeSensor.stop()
    }
}
