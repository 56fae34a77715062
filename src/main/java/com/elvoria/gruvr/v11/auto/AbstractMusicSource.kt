package com.elvoria.gruvr.v11.auto

import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat

const val STATE_CREATED = 1
const val STATE_INITIALIZING = 2
const val STATE_INITIALIZED = 3
const val STATE_ERROR = 4

/**
 * Base of a catalogue of media items that loads itself once and runs the actions
 * queued through [whenReady] when it is ready or has failed.
 */
abstract class AbstractMusicSource : Iterable<MediaMetadataCompat> {

    private val onReadyListeners = mutableListOf<(Boolean) -> Unit>()

    var state: Int = STATE_CREATED
        set(value) {
            val listeners = synchronized(onReadyListeners) {
                field = value
                if (value == STATE_INITIALIZED || value == STATE_ERROR) {
                    onReadyListeners.toList().also { onReadyListeners.clear() }
                } else {
                    emptyList()
                }
            }
            // each queued action runs once, on the main thread (the state is set on the loading thread)
            listeners.forEach { listener -> Handler(Looper.getMainLooper()).post { listener(value == STATE_INITIALIZED) } }
        }

    abstract suspend fun load()

    /**
     * Runs [performAction] now if the source is ready (or failed) and returns true;
     * otherwise queues it until then and returns false.
     */
    fun whenReady(performAction: (Boolean) -> Unit): Boolean {
        synchronized(onReadyListeners) {
            if (state == STATE_CREATED || state == STATE_INITIALIZING) {
                onReadyListeners += performAction
                return false
            }
        }
        performAction(state != STATE_ERROR)
        return true
    }
}
