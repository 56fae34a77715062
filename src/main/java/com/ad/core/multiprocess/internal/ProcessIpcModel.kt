/*
 * Tracks whether the app process is in the foreground and tells weakly held listeners on every
 * start and stop. initialize adds a lifecycle observer to ProcessLifecycleOwner on the main
 * thread. cleanup removes that observer and drops all listeners. The initialized flag makes a
 * second initialize, or a cleanup before initialize, a no-op. Because listeners are held through
 * WeakReferences, a collected listener is skipped when events are delivered and pruned on the next
 * add or remove.
 */
package com.ad.core.multiprocess.internal

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.obleno.obfuscated.ipc.IpcClient
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

internal class ProcessIpcModel : IpcClient {

    private var initialized = false
    private var foregroundState: Boolean = false
    private val lifecycleObserver = object : LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun onStart() {
            foregroundState = true
            // Listeners whose referent was collected are skipped through the null-safe call rather
            // than removed here.
            listeners.forEach { it.get()?.onUpdateProcessState(isForeground()) }
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        fun onStop() {
            foregroundState = false
            listeners.forEach { it.get()?.onUpdateProcessState(isForeground()) }
        }
    }

    /**
     * A copy-on-write list lets the loops below remove entries while iterating; each forEach walks
     * a snapshot.
     */
    val listeners = CopyOnWriteArrayList<WeakReference<IpcClient.IpcListener>>()

    private fun pruneDeadListeners() {
        listeners.forEach { weakReference ->
            if (weakReference.get() == null) {
                listeners.remove(weakReference)
            }
        }
    }

    override fun removeListener(listener: IpcClient.IpcListener) {
        pruneDeadListeners()
        // Matching uses equality on the referent. Duplicate entries are all removed, and a
        // listener never added is ignored.
        listeners.forEach { weakReference ->
            if (weakReference.get() == listener) {
                listeners.remove(weakReference)
            }
        }
    }

    override fun isForeground(): Boolean = foregroundState

    override fun addListener(listener: IpcClient.IpcListener) {
        pruneDeadListeners()
        for (weakRef in listeners) {
            weakRef.get()?.let { strongRef ->
                if (strongRef == listener) return //Already added
            }
        }
        listeners.add(WeakReference(listener))
    }

    override fun cleanup() {
        if (!initialized) return
        initialized = false

        val lifecycleProvider = ProcessLifecycleOwner.get()
        // When called off the main thread, the observer removal is posted and may run after the
        // listener list has already been cleared.
        onMainThread { lifecycleProvider.lifecycle.removeObserver(lifecycleObserver) }

        listeners.clear()
    }

    override fun initialize() {
        if (initialized) return
        initialized = true

        val lifecycleProvider = ProcessLifecycleOwner.get()
        onMainThread { lifecycleProvider.lifecycle.addObserver(lifecycleObserver) }
    }

    // The process lifecycle takes observers on the main thread only; the SDK may start from another one
    private fun onMainThread(block: () -> Unit) {
        // On the main thread the block runs at once. Otherwise a new Handler posts it, and it runs
        // later.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
    }
}
