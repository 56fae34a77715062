package com.obleno.interactivead.internal.detection

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.ad.core.AdRuntime
import com.ad.core.adBaseManager.AdEvent
import com.obleno.interactivead.internal.model.InteractiveTrackingKey
import com.obleno.interactivead.internal.model.MethodTypeData
import com.obleno.obfuscated.wearable.WearMessenger
import com.google.android.gms.wearable.Node
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Detects a user's answer to an interactive ad. */
interface Detector {
    fun model(): MethodTypeData

    interface Listener {
        fun onStarted(detector: Detector)
        fun onPaused(detector: Detector)
        fun onResumed(detector: Detector)
        fun onStopped(detector: Detector)
        fun onDetected(detector: Detector, index: Int)
        fun onNotDetected(detector: Detector)
        fun onError(detector: Detector, error: Error)
        fun onEvent(detector: Detector, trackingKey: InteractiveTrackingKey, additionalParams: Map<String, String>?)
        fun onFinished(detector: Detector)
    }
}

/**
 * A detector that follows its ad: it starts [initialInactivityTime] s after the ad starts playing, pauses and resumes
 * with it, and stops [additionalTime] s after it ends. Everything runs on the main looper.
 */
abstract class DetectorController : Detector {
    abstract val methodTypeData: MethodTypeData
    abstract val initialInactivityTime: Double?
    abstract val additionalTime: Double

    /** When set, the ad's end is taken as reached that many seconds after the start. */
    protected var maxListeningTime: Double? = null
    protected var listenerRef: WeakReference<Detector.Listener>? = null

    internal val wearMessenger: WearMessenger? by lazy { AdRuntime.appContext?.let { WearMessenger(it) } }

    @Volatile
    internal var connectedNodes: List<Node>? = null

    /** Seconds since the detector started. */
    val timeSource = TimeSource()

    class TimeSource {
        private var startedAt = SystemClock.elapsedRealtime()
        val elapsedSeconds: Double get() = (SystemClock.elapsedRealtime() - startedAt) / 1000.0

        internal fun reset() {
            startedAt = SystemClock.elapsedRealtime()
        }
    }

    private val handler = Handler(Looper.getMainLooper())
    private var startScheduled = false
    private var started = false
    private var stopScheduled = false
    private var released = false

    override fun model(): MethodTypeData = methodTypeData

    fun setListener(listener: WeakReference<Detector.Listener>?) {
        listenerRef = listener
    }

    abstract fun start()
    abstract fun pause()
    abstract fun resume()
    abstract fun stop()

    /** Ends the detector for good, and tells its listener. */
    fun release() {
        if (released) return
        released = true
        handler.removeCallbacksAndMessages(null)
        listenerRef?.get()?.onFinished(this)
    }

    fun onAdStateChanged(state: AdEvent.Type.State) {
        handler.post { handleState(state) }
    }

    private fun handleState(state: AdEvent.Type.State) {
        if (released) return
        when (state) {
            AdEvent.Type.State.DidStartPlaying -> if (!startScheduled) {
                startScheduled = true
                handler.postDelayed(::startNow, millis(initialInactivityTime ?: 0.0))
            }
            AdEvent.Type.State.DidPausePlaying -> if (started) pause()
            AdEvent.Type.State.DidResumePlaying -> if (started) resume()
            AdEvent.Type.State.DidFinishPlaying, AdEvent.Type.State.DidSkip,
            AdEvent.Type.State.NotUsed, AdEvent.Type.State.Completed -> if (started) scheduleStop(additionalTime) else release()
            else -> {}
        }
    }

    private fun startNow() {
        if (released || started) return
        started = true
        timeSource.reset()
        CoroutineScope(Dispatchers.IO).launch { connectedNodes = wearMessenger?.fetchConnectedNodes() }
        start()
        maxListeningTime?.let { handler.postDelayed({ scheduleStop(additionalTime) }, millis(it)) }
    }

    private fun scheduleStop(seconds: Double) {
        if (stopScheduled) return
        stopScheduled = true
        handler.postDelayed({ if (!released) stop() }, millis(seconds))
    }

    private fun millis(seconds: Double) = (seconds * 1000).toLong()
}
