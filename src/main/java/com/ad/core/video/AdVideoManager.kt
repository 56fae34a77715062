/*
 * Keeps a registry of live ad video views keyed by their view id, and a list of listeners that
 * receive view and state events for those ids. Views and listeners are held only through weak
 * references, so being registered here keeps neither of them alive. The notify methods deliver
 * each event to every listener whose referent still exists. getVideoView returns a view only
 * between registerView and unregisterView, and only while the view has not been garbage collected.
 */
package com.ad.core.video

import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Internal class used to keep track of active AdVideoViews and their view id.
 * View events are forwarded to the registered listeners.
 */

internal object AdVideoManager {
    /**
     * Returns the object itself, so code that goes through instance reaches the same singleton
     * state.
     */
    val instance: AdVideoManager get() = this
    interface VideoStateListener {
        fun onViewAttached(viewId: Int)
        fun onViewDetached(viewId: Int)
        fun onStateChanged(viewId: Int, newState: AdVideoState)
        fun onObstructionAdded(viewId: Int, friendlyObstruction: AdVideoFriendlyObstruction)
        fun onObstructionRemoved(viewId: Int, friendlyObstruction: AdVideoFriendlyObstruction)
    }

    /**
     * A later registration under the same id replaces the earlier one. An entry stays until
     * unregisterView is called, even after its view is collected.
     */
    private val videoViews: MutableMap<Int, WeakReference<AdVideoView>> = LinkedHashMap()
    private val listeners: CopyOnWriteArrayList<WeakReference<VideoStateListener>> = CopyOnWriteArrayList()

    fun addListener(listener: VideoStateListener) {
        // The iterator of a CopyOnWriteArrayList walks a snapshot, so removing cleared references
        // inside forEach does not throw. This is the only place that prunes them.
        listeners.forEach {
            if (it.get() == null) listeners.remove(it)
        }

        // The duplicate check compares referents with ==, so adding the same listener twice keeps
        // a single entry.
        if (listeners.none{
                it.get() == listener
            }) listeners.add(WeakReference(listener))
    }

    fun notifyViewAttached(viewId: Int) {
        listeners.forEach {
            // References whose listener has been collected are skipped here, not removed.
            it.get()?.onViewAttached(viewId)
        }
    }

    fun notifyViewDetached(viewId: Int) {
        listeners.forEach {
            it.get()?.onViewDetached(viewId)
        }
    }

    fun notifyObstructionAdded(viewId: Int, friendlyObstruction: AdVideoFriendlyObstruction) {
        listeners.forEach {
            it.get()?.onObstructionAdded(viewId, friendlyObstruction)
        }
    }

    fun notifyObstructionRemoved(viewId: Int, friendlyObstruction: AdVideoFriendlyObstruction) {
        listeners.forEach {
            it.get()?.onObstructionRemoved(viewId, friendlyObstruction)
        }
    }

    fun notifyStateChanged(viewId: Int, newState: AdVideoState) {
        listeners.forEach {
            it.get()?.onStateChanged(viewId, newState)
        }
    }

    fun registerView(adVideoView: AdVideoView) {
        videoViews[adVideoView.videoViewId] = WeakReference(adVideoView)
    }

    fun unregisterView(adVideoView: AdVideoView) {
        // Removes whatever is stored under this view's id, including a different view that
        // registered with the same id later.
        videoViews.remove(adVideoView.videoViewId)
    }

    /**
     * Returns null if the id was never registered, was unregistered, or its view was collected.
     */
    fun getVideoView(viewId: Int): AdVideoView? = videoViews[viewId]?.get()
}
