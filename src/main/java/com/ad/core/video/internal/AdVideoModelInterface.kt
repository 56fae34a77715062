/*
 * Defines the contract between a video view and its model, and the listener callbacks the model
 * sends back, each tagged with the video id. In AdVideoModel, onInitializationFinished reaches
 * only a listener set before initializeModel.
 */
package com.ad.core.video.internal

import android.view.MotionEvent
import android.view.Surface
import com.ad.core.video.AdVideoState

internal interface AdVideoModelInterface {
    /**
     * Callbacks go to the single listener from setListener. Passing null stops them.
     */
    interface Listener {
        fun onInitializationFinished(vid: Int)
        fun onVideoSizeChanged(vid: Int, width: Int, height: Int)
        fun onCleanupFinished(vid: Int)
        fun onAppStateChanged(vid: Int, isInForeground: Boolean)
        fun onVideoEnded(vid: Int)
        fun onVideoBufferingStart(vid: Int)
        fun onVideoBufferingEnd(vid: Int)
        fun onVideoStarted(vid: Int)
        fun onVideoClickThroughChanged(vid: Int, videoClickThrough: String?)
    }

    fun setListener(listener: Listener?)

    fun initializeModel()

    fun cleanupModel()

    fun setSurface(surface: Surface)

    fun clearSurface()

    fun setAdVideoState(state: AdVideoState)

    fun notifyMotionEventUp(event: MotionEvent)

    fun fireClickTrackingUrls()
}
