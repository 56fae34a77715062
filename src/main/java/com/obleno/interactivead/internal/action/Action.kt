package com.obleno.interactivead.internal.action

import android.net.Uri
import com.obleno.interactivead.InteractivityEvent
import com.obleno.interactivead.internal.model.InteractiveTrackingKey
import com.obleno.interactivead.internal.model.MethodTypeData
import java.lang.ref.WeakReference

/** What an interactive ad does on a detection. */
abstract class Action(private val methodTypeData: MethodTypeData) {
    enum class ActionId(val value: String) {
        NONE("none"),
        IN_APP_NOTIFICATION_DISMISS("inAppNotificationDismiss")
    }

    interface Listener {
        fun onFinished(action: Action)
        fun onEvent(action: Action, interactiveTrackingKey: InteractiveTrackingKey, additionalParams: Map<String, String>?)
        fun onInteractivityEvent(action: Action, event: InteractivityEvent)
        fun shouldHandleCoupon(couponUri: Uri): Boolean
    }

    protected var listenerRef: WeakReference<Listener>? = null

    fun setListener(listener: WeakReference<Listener>?) {
        listenerRef = listener
    }

    fun model(): MethodTypeData = methodTypeData

    abstract fun start()
}

/** An action that runs at once, even with the app in the background. */
abstract class ImmediateAction(methodTypeData: MethodTypeData) : Action(methodTypeData)

/** Skips the ad. */
class SkipAction(methodTypeData: MethodTypeData) : Action(methodTypeData) {
    override fun start() {
        listenerRef?.get()?.onInteractivityEvent(this, InteractivityEvent.SKIP_AD)
        listenerRef?.get()?.onFinished(this)
    }
}
