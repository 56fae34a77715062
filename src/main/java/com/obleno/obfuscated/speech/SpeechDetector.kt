/*
 * Runs keyword-triggered speech detection for an interactive ad: a local recognizer and, when
 * wearable nodes are connected, a detector on the wearable both listen for configured trigger
 * words. Local results arrive through the DetectorAlgorithm callbacks and set primaryOutcome,
 * while wearable results arrive as Wearable messages and set secondaryOutcome. Both paths go
 * through matchKeywords or the error branches, then resolveOutcome, which combines the two
 * outcomes into one final report. The detectionDone flag makes sure that only one detected or
 * not-detected result reaches the listener, and it also guards repeat error reports.
 */
package com.obleno.obfuscated.speech

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.os.Build
import android.os.Parcel
import android.os.VibrationEffect
import android.os.Vibrator
import android.speech.SpeechRecognizer
import com.ad.core.AdRuntime
import com.obleno.interactivead.InteractiveAdModule
import com.obleno.interactivead.internal.detection.DetectorController
import com.obleno.interactivead.internal.model.DetectionResult
import com.obleno.interactivead.internal.model.DetectorParams
import com.obleno.interactivead.internal.model.MethodTypeData
import com.obleno.interactivead.internal.model.SpeechParams
import com.obleno.obfuscated.utils.PermissionManager
import com.obleno.obfuscated.algorithm.DetectorAlgorithm
import com.obleno.obfuscated.parcel.ParcelableNamedTags
import com.obleno.obfuscated.parcel.ParcelableTimedRange
import com.obleno.obfuscated.recognizer.SpeechRecognizerWrapper
import com.obleno.obfuscated.ad.clampLong
import com.obleno.obfuscated.ad.millisToSeconds
import com.obleno.obfuscated.ad.secondsToMillis
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.Wearable
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SpeechDetector(methodTypeData: MethodTypeData): DetectorController(), DetectorAlgorithm.DetectorAlgorithmListener {

    /**
     * NOT_FINISHED means that side has not reported yet, so resolveOutcome makes no decision on
     * it.
     */
    enum class Outcome {
        NOT_FINISHED,
        POSITIVE_OUTCOME,
        NEGATIVE_OUTCOME,
        NO_SPEECH,
        ERROR,
    }

    protected val detectorId = "SpeechDetector"
    /**
     * Maps a keyword-group id to its trigger phrases, kept in insertion order, so matching checks
     * groups in the order they were added.
     */
    private val triggerKeywords = mutableMapOf<Int, List<String>>()
    private val language: String
    private val recognizer: SpeechRecognizerWrapper
    private var secondaryOutcome = Outcome.NOT_FINISHED
    private var primaryOutcome = Outcome.NOT_FINISHED

    private val silenceDuration: Long?
    private var timeoutMillis: Long = 0
    private var detectionDone = false
    private val variableListening: Boolean

    // Results sent back by the detector running on the wearable
    private val messageListener = MessageClient.OnMessageReceivedListener { messageEvent ->
        val bytes = messageEvent.data
        // Each message payload is a marshalled ParcelableNamedTags. Its name identifies the
        // detector, tags holds the recognized phrases and count holds the error code on
        // "/on-error".
        val creator = ParcelableNamedTags.CREATOR
        val parcel = Parcel.obtain()
        parcel.unmarshall(bytes, 0, bytes.size)
        parcel.setDataPosition(0)
        val tags = creator.createFromParcel(parcel)
        parcel.recycle()

        // Messages for other detector names are ignored.
        if (tags.name == detectorId) {
            when (messageEvent.path) {
                "/did-detect" -> {
                    // The fixed auxiliary pair marks the result as coming from the wearable. The
                    // same pair is attached wherever a wearable-originated result is reported.
                    this.matchKeywords(tags.tags, false, Pair("aw_0_awz.wsdk","1"))
                }
                "/on-error" -> {
                    // Timeout and no-match errors count as silence and may still combine with the
                    // local outcome. Any other error code is reported straight away.
                    if (listOf(SpeechRecognizer.ERROR_SPEECH_TIMEOUT, SpeechRecognizer.ERROR_NO_MATCH).contains(tags.count)) {
                        setSecondaryOutcome(Outcome.NO_SPEECH)
                        resolveOutcome()
                    }
                    else {
                        setSecondaryOutcome(Outcome.ERROR)
                        notifyRecognitionError(tags.count, Pair("aw_0_awz.wsdk","1"))
                    }
                }
            }
        }
    }

    init {
        val params = methodTypeData.params

        language = if (params is SpeechParams) {
            // Normalises locale separators, for example "en_US" becomes "en-US". Missing or
            // non-speech params fall back to "en-US".
            params.language?.replace("_", "-") ?: "en-US"
        } else "en-US"

        val extendableTime = if (params is SpeechParams) {
            // A negative extendable time means "no limit" and is mapped to one hour. After the
            // clamp below, timeoutMillis becomes 3600000.
            if (params.extendableTimeInMillis < 0L) {
                3600000L
            } else params.extendableTimeInMillis
        } else 0.0.secondsToMillis()

        val speechParams = params as? SpeechParams
        variableListening = speechParams?.variableListening ?: false

        // With variable listening, the timeout is the configured maximum mic-open time in seconds,
        // converted to milliseconds, and silenceDuration goes to the recognizer. Otherwise
        // silenceDuration itself becomes the timeout.
        if (variableListening) {
            maxListeningTime = InteractiveAdModule.instance.config.maxMicOpen
            timeoutMillis = InteractiveAdModule.instance.config.maxMicOpen.secondsToMillis()
            silenceDuration = speechParams?.silenceDuration
        } else {
            timeoutMillis = speechParams?.silenceDuration ?: 3600000L
            silenceDuration = null
        }

        // Example: without variable listening, a silenceDuration of 5000 plus an extendable time
        // of 2000 gives 7000. That value is kept because it lies within 0..3600000.
        timeoutMillis += extendableTime
        timeoutMillis = timeoutMillis.clampLong(0, 3600000)

        recognizer = SpeechRecognizerWrapper(
            AdRuntime.instance.appContext,
            language,
            timeoutMillis,
            silenceDuration,
            variableListening,
            InteractiveAdModule.instance.config.ignoreSilenceDuration
        )

        // Passed as a WeakReference, so the recognizer's link back to this detector does not keep
        // the detector alive.
        recognizer.setListener(WeakReference(this))
        (params as? SpeechParams)?.triggerKeyword?.let {
            // A single trigger keyword list is stored under id 0. A multipleKeywords entry with id
            // 0 replaces it, because it is written afterwards.
            triggerKeywords[0] = it
        }
        (params as? SpeechParams)?.multipleKeywords?.forEach {
            triggerKeywords[it.id] = it.triggerKeyword
        }
    }

    override fun onEvent(detectorAlgorithm: DetectorAlgorithm, error: Any) {
        // Non-Int error values become -1, which notifyRecognitionError reports as "Unknown error".
        val code = error as? Int ?: -1
        if (listOf(SpeechRecognizer.ERROR_SPEECH_TIMEOUT, SpeechRecognizer.ERROR_NO_MATCH).contains(code)) {
            primaryOutcome = Outcome.NO_SPEECH
            resolveOutcome()
        }
        else {
            primaryOutcome = Outcome.ERROR
            notifyRecognitionError(code, null)
        }
    }

    override fun onDetected(detectorAlgorithm: DetectorAlgorithm, keywords: List<String>) {
        this.matchKeywords(keywords, true, null)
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

    override fun onAborted(detectorAlgorithm: DetectorAlgorithm) {
        listenerRef?.get()?.onStopped(this)
    }

    override val methodTypeData: MethodTypeData = methodTypeData
    override val initialInactivityTime: Double? =
        (methodTypeData.params as? SpeechParams)?.silenceStartPosition?.millisToSeconds() ?: (methodTypeData.params as? DetectorParams)?.initialInactivityTimeInMillis?.millisToSeconds()

    override fun start() {
        // The message listener is registered before the start message is sent, so wearable results
        // can be received.
        AdRuntime.instance.appContext?.let {
            Wearable.getMessageClient(it).addListener(messageListener)
        }

        GlobalScope.launch {
            // The wearable detector gets the same language, timeout and silence settings as the
            // local recognizer. A missing silenceDuration is sent as -1 and booleans are sent as 1
            // or 0.
            wearMessenger?.sendMessage("/start-detector", null,
                ParcelableTimedRange(detectorId, language, timeoutMillis, silenceDuration ?: -1, if (variableListening) 1 else 0,
                    if (InteractiveAdModule.instance.config.ignoreSilenceDuration) 1 else 0))
        }

        // Recognizer calls are made on the main dispatcher, as Android's SpeechRecognizer requires
        // its methods to be called from the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            recognizer.restartRecognizer()
        }
    }

    override fun pause() {
        GlobalScope.launch {
            wearMessenger?.sendMessage("/pause-detector", null, ParcelableTimedRange(detectorId) )
        }
        CoroutineScope(Dispatchers.Main).launch {
            recognizer.stop()
        }
    }

    override fun resume() {
        GlobalScope.launch {
            wearMessenger?.sendMessage("/resume-detector", null, ParcelableTimedRange(detectorId) )
        }
        CoroutineScope(Dispatchers.Main).launch {
            recognizer.start()
        }
    }

    override fun stop() {
        GlobalScope.launch {
            wearMessenger?.sendMessage("/stop-detector", null, ParcelableTimedRange(detectorId) )
        }

        CoroutineScope(Dispatchers.Main).launch {
            recognizer.startWithTimeout()
        }
    }

    override val additionalTime: Double = 0.0

    /**
     * Unregisters the wearable message listener before releasing, so later messages are no longer
     * delivered here.
     */
    override fun onDestroyed(detectorAlgorithm: DetectorAlgorithm) {
        AdRuntime.instance.appContext?.let {
            Wearable.getMessageClient(it).removeListener(messageListener)
        }

        release()
    }

    /**
     * Matching is a case-insensitive substring test, so a recognized phrase "Yes please" matches
     * the trigger "yes". Phrases are checked in order, then groups, then triggers, and the first
     * hit reports its group id and returns without calling resolveOutcome.
     */
    private fun matchKeywords(keywords: List<String>?, isLocal: Boolean, auxInfo: Pair<String, String>?) {
        keywords?.let {
            for (keyword in keywords) {
                for (entry in triggerKeywords.entries) {
                    for (triggerKeyword in entry.value) {
                        if (keyword.contains(triggerKeyword, true)) {
                            if (isLocal) {
                                primaryOutcome = Outcome.POSITIVE_OUTCOME
                            } else {
                                secondaryOutcome = Outcome.POSITIVE_OUTCOME
                            }

                            notifyKeywordDetected(entry.key, triggerKeyword, auxInfo)
                            return
                        }
                    }
                }
            }
        }

        // A null list, or no match at all, counts as a negative result for the side that produced
        // it.
        if (isLocal) {
            primaryOutcome = Outcome.NEGATIVE_OUTCOME
        } else {
            secondaryOutcome = Outcome.NEGATIVE_OUTCOME
        }

        resolveOutcome()
    }

    // Reports the final result once the local outcome (and the wearable one, when nodes are present) allows it
    private fun resolveOutcome() {
        // With connected nodes, a result is reported only once both sides have a conclusive
        // outcome. Other combinations, such as a side still NOT_FINISHED, wait for the next call.
        if (connectedNodes?.size ?: 0 > 0) {
            if (primaryOutcome == Outcome.NEGATIVE_OUTCOME &&
                secondaryOutcome == Outcome.NEGATIVE_OUTCOME
            ) {
                notifyNotDetected(null)
            }
            if (primaryOutcome == Outcome.NEGATIVE_OUTCOME &&
                secondaryOutcome == Outcome.NO_SPEECH
            ) {
                notifyNotDetected(null)
            }
            if (primaryOutcome == Outcome.NO_SPEECH &&
                secondaryOutcome == Outcome.NEGATIVE_OUTCOME
            ) {
                // The local side heard nothing and the wearable heard non-matching speech, so the
                // not-detected result carries the wearable's auxiliary pair.
                notifyNotDetected(Pair("aw_0_awz.wsdk","1"))
            }
            if (primaryOutcome == Outcome.NO_SPEECH && secondaryOutcome == Outcome.NO_SPEECH &&
                !detectionDone
            ) {
                // notifyRecognitionError leaves detectionDone unchanged, so both reports go
                // through here, one local and one wearable-tagged. The flag is set only
                // afterwards.
                notifyRecognitionError(6, null)
                notifyRecognitionError(6, Pair("aw_0_awz.wsdk","1"))
                detectionDone = true
            }
        }
        else {
            // Without connected nodes, only the local outcome decides the result.
            if (primaryOutcome == Outcome.NEGATIVE_OUTCOME) {
                notifyNotDetected(null)
            }
            if (primaryOutcome == Outcome.NO_SPEECH && !detectionDone) {
                notifyRecognitionError(6, null)
                detectionDone = true
            }
        }
    }

    private fun notifyKeywordDetected(id: Int, keyword: String, auxInfo: Pair<String, String>?) {
        // The first terminal result wins. Later keyword, not-detected or error reports are dropped
        // once this flag is set.
        if (detectionDone) {
            return
        }
        detectionDone = true

        // Vibration defaults to on when params are not SpeechParams or do not set it. It also
        // needs the VIBRATE permission and an application context.
        val vibrate = (methodTypeData.params as? SpeechParams)?.vibrate ?: true
        if (vibrate) {
            val context = AdRuntime.instance.appContext
            if (context != null && PermissionManager.checkCompatPermission(context, Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
                val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                // API 26 and later take a VibrationEffect with alarm audio attributes. Older
                // versions use the plain 500 ms vibrate call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val vibrationEffect = VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE)
                    val audioAttributes = AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build()
                    vibrator?.vibrate(vibrationEffect, audioAttributes)
                }
                else {
                    vibrator?.vibrate(500)
                }
            }
        }

        listenerRef?.get()?.onDetected(this, id)
        // The event info always names the matched trigger, and for wearable matches it adds the
        // auxiliary pair.
        val info = mutableMapOf<String, String>("aw_0_awz.triggerKeyword" to keyword)
        auxInfo?.let {
            info.put(it.first, it.second)
        }
        listenerRef?.get()?.onEvent(this, DetectionResult.DETECTED, info)
        release()
    }

    private fun notifyNotDetected(auxInfo: Pair<String, String>?) {
        if (detectionDone) {
            return
        }
        detectionDone = true

        listenerRef?.get()?.onNotDetected(this)
        // The info map is null unless an auxiliary pair is given.
        var info = auxInfo?.let { mutableMapOf<String, String>(it) }
        listenerRef?.get()?.onEvent(this, DetectionResult.NOT_DETECTED, info)
        release()
    }

    private fun notifyRecognitionError(errorCode: Int, auxInfo: Pair<String, String>?) {
        if (detectionDone) {
            return
        }

        var detectionResult = DetectionResult.ERROR
        val description: String
        // Timeout and no-match codes are reported as NO_SPEECH. Every other code, including -1, is
        // reported as ERROR.
        if (listOf(SpeechRecognizer.ERROR_SPEECH_TIMEOUT, SpeechRecognizer.ERROR_NO_MATCH).contains(errorCode)) {
            detectionResult = DetectionResult.NO_SPEECH
        }

        var info = auxInfo?.let { mutableMapOf<String, String>(it) }
        description = if (errorCode == -1) "Unknown error" else "SpeechRecognizer error number $errorCode"
        val error = Error(description)

        listenerRef?.get()?.onError(this, error)
        listenerRef?.get()?.onEvent(this, detectionResult, info)
        release()
    }

    /**
     * Used by the wearable message listener to record the wearable side's outcome before
     * resolving.
     */
    fun setSecondaryOutcome(outcome: Outcome) {
        secondaryOutcome = outcome
    }
}
