package com.obleno.obfuscated.recognizer

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.obleno.obfuscated.algorithm.DetectorAlgorithm
import java.lang.ref.WeakReference

/**
 * Listens for speech with Android's [SpeechRecognizer] (on the main thread) and reports what was heard.
 * A session ends with results or an error; [startWithTimeout] stops listening [timeoutMillis] later, for the final ones.
 */
class SpeechRecognizerWrapper(
    private val context: Context?,
    private val language: String,
    private val timeoutMillis: Long,
    private val silenceDuration: Long?,
    private val variableListening: Boolean,
    private val ignoreSilenceDuration: Boolean
) : DetectorAlgorithm {
    private var listenerRef: WeakReference<DetectorAlgorithm.DetectorAlgorithmListener>? = null
    private var recognizer: SpeechRecognizer? = null
    private val handler = Handler(Looper.getMainLooper())

    fun setListener(listener: WeakReference<DetectorAlgorithm.DetectorAlgorithmListener>) {
        listenerRef = listener
    }

    private val intent: Intent
        get() = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
            if (silenceDuration != null && !ignoreSilenceDuration) {
                putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, silenceDuration)
            }
        }

    private val recognitionListener = object : RecognitionListener {
        override fun onResults(results: Bundle?) {
            val heard = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) ?: emptyList<String>()
            listenerRef?.get()?.onDetected(this@SpeechRecognizerWrapper, heard)
            endSession()
        }

        override fun onError(error: Int) {
            listenerRef?.get()?.onEvent(this@SpeechRecognizerWrapper, error)
            endSession()
        }

        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onPartialResults(partialResults: Bundle?) {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
    }

    /** Starts a new session. */
    fun restartRecognizer() {
        handler.removeCallbacksAndMessages(null)
        recognizer?.destroy()
        recognizer = SpeechRecognizer.createSpeechRecognizer(context).apply {
            setRecognitionListener(recognitionListener)
            startListening(intent)
        }
        listenerRef?.get()?.onReady(this)
    }

    /** Pauses: stops listening for now. */
    fun stop() {
        recognizer?.cancel()
        listenerRef?.get()?.onPaused(this)
    }

    /** Resumes listening. */
    fun start() {
        recognizer?.startListening(intent)
        listenerRef?.get()?.onResumed(this)
    }

    /** Keeps the session open for [timeoutMillis], then stops listening: the final results or error end it. */
    fun startWithTimeout() {
        val recognizer = recognizer ?: return
        handler.postDelayed({ recognizer.stopListening() }, timeoutMillis)
    }

    private fun endSession() {
        val recognizer = recognizer ?: return
        this.recognizer = null
        handler.removeCallbacksAndMessages(null)
        recognizer.destroy()
        listenerRef?.get()?.onAborted(this)
        listenerRef?.get()?.onDestroyed(this)
    }
}
