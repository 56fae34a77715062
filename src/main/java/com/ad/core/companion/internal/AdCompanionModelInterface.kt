package com.ad.core.companion.internal

import android.view.MotionEvent
import com.ad.core.companion.CompanionResourceType

internal interface AdCompanionModelInterface {
    interface Listener {
        fun onInitializationFinished(companionId: Int)

        fun onUpdate(
            companionId: Int,
            shouldUpdate: Boolean,
            companionResource: String?,
            companionResourceType: CompanionResourceType?,
            companionClickThrough: String?,
            companionWidth: Int?,
            companionHeight: Int?
        )
    }

    fun setListener(listener: Listener?)
    fun initialize()
    fun cleanup()
    fun register(): Boolean
    fun unregister()
    fun checkForNewData()
    fun notifyMotionEventUp(event: MotionEvent)
    fun fireCompanionClickTrackingUrls()
    fun fireCreatedViewTrackingUrls()
    fun onContentFailedToLoad(errorCode: Int?, errorMessage: String?)
}
