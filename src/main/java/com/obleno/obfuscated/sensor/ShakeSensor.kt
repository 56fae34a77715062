package com.obleno.obfuscated.sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.obleno.obfuscated.algorithm.DetectorAlgorithm
import java.lang.ref.WeakReference
import kotlin.math.sqrt

/**
 * A shake: [shakeCount] accelerometer readings stronger than [forceThreshold] g within [timeWindowMillis].
 */
data class ShakeSettings(
    val forceThreshold: Double = 2.5,
    val shakeCount: Int = 3,
    val timeWindowMillis: Long = 1500
)

/** The accelerometer readings seen by an accelerometer-based algorithm, and its registration. */
abstract class AccelerometerAlgorithm(private val context: Context?) : DetectorAlgorithm, SensorEventListener {
    protected abstract val listener: DetectorAlgorithm.DetectorAlgorithmListener?
    private var sensorManager: SensorManager? = null
    private var ended = false

    /** Starts reading; false (with the error reported) when there is no accelerometer. */
    protected fun register(): Boolean {
        val manager = context?.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        val accelerometer = manager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        if (manager == null || accelerometer == null) {
            listener?.onEvent(this, "No accelerometer available")
            return false
        }
        sensorManager = manager
        manager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME)
        return true
    }

    protected fun unregister() {
        sensorManager?.unregisterListener(this)
    }

    /** Stops for good: unregisters, then reports the end once. */
    protected fun end() {
        unregister()
        if (ended) return
        ended = true
        listener?.onAborted(this)
        listener?.onDestroyed(this)
    }

    override fun onSensorChanged(event: SensorEvent?) {
        val values = event?.values ?: return
        if (values.size < 3) return
        onReading(sqrt(values[0] * values[0] + values[1] * values[1] + values[2] * values[2]) / SensorManager.GRAVITY_EARTH, event.timestamp)
    }

    /** A reading's magnitude in g, and its time in nanoseconds. */
    protected abstract fun onReading(gForce: Float, timestampNanos: Long)

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}

/** Detects a shake of the device. */
class ShakeSensor(private val settings: ShakeSettings, context: Context?) : AccelerometerAlgorithm(context) {
    private var listenerRef: WeakReference<DetectorAlgorithm.DetectorAlgorithmListener>? = null
    override val listener get() = listenerRef?.get()
    private val shakes = ArrayDeque<Long>()

    fun register(listener: WeakReference<DetectorAlgorithm.DetectorAlgorithmListener>) {
        listenerRef = listener
    }

    fun start() {
        if (register()) listener?.onReady(this)
    }

    fun pause() {
        unregister()
        listener?.onPaused(this)
    }

    fun resume() {
        if (register()) listener?.onResumed(this)
    }

    fun stop() = end()

    override fun onReading(gForce: Float, timestampNanos: Long) {
        if (gForce < settings.forceThreshold) return
        shakes.addLast(timestampNanos)
        while (timestampNanos - shakes.first() > settings.timeWindowMillis * 1_000_000) shakes.removeFirst()
        if (shakes.size >= settings.shakeCount) {
            val times = shakes.map { it.toString() }
            shakes.clear()
            listener?.onDetected(this, times)
        }
    }
}

/** Detects two taps on the device: two spikes of acceleration, the second soon after the first. */
internal class AccelerometerDetector(context: Context?) : AccelerometerAlgorithm(context) {
    var listenerRef: WeakReference<DetectorAlgorithm.DetectorAlgorithmListener>? = null
    override val listener get() = listenerRef?.get()
    private var evaluating = true
    private var lastTap: Long? = null
    private var lastSpike = 0L

    fun startSensing() {
        evaluating = true
        if (register()) listener?.onReady(this)
    }

    fun stopSensing() = end()

    fun notifyStopped() {
        evaluating = false
        listener?.onPaused(this)
    }

    fun notifyStarted() {
        evaluating = true
        listener?.onResumed(this)
    }

    override fun onReading(gForce: Float, timestampNanos: Long) {
        if (!evaluating || gForce - 1f < TAP_THRESHOLD_G) return
        // one tap is one spike: readings right after it belong to the same tap
        if (timestampNanos - lastSpike < TAP_LENGTH_NANOS) return
        lastSpike = timestampNanos
        val previous = lastTap
        if (previous != null && timestampNanos - previous <= DOUBLE_TAP_WINDOW_NANOS) {
            lastTap = null
            listener?.onDetected(this, listOf("tap", "tap"))
        } else {
            lastTap = timestampNanos
        }
    }

    private companion object {
        const val TAP_THRESHOLD_G = 1.5f
        const val TAP_LENGTH_NANOS = 80_000_000L
        const val DOUBLE_TAP_WINDOW_NANOS = 600_000_000L
    }
}
