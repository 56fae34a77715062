/*
 * Shows an in-app notification dialog as one detection method and reports the user's response to
 * whatever listener `listenerRef` currently yields. `start()` checks that the params are
 * `InAppNotificationParams`, reports start, and builds the dialog on the current activity with the
 * shared `dialogListener`. A button click reports `onDetected` with the caption, and a dismissal
 * reports `onStopped`. Before reporting, either path may vibrate for 500 ms. `stop()` closes the
 * dialog, reports the stop and calls `release()` last.
 */
package com.obleno.obfuscated.dialog

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import com.ad.core.AdRuntime
import com.obleno.interactivead.internal.detection.DetectorController
import com.obleno.interactivead.internal.model.DetectorParams
import com.obleno.interactivead.internal.model.InAppNotificationParams
import com.obleno.interactivead.internal.model.MethodTypeData
import com.obleno.obfuscated.utils.PermissionManager
import com.obleno.obfuscated.ad.millisToSeconds

class InAppNotificationDetector(methodData: MethodTypeData) : DetectorController() {

    /**
     * Backing value returned by the `methodTypeData` override below.
     */
    private val methodData: MethodTypeData
    override val initialInactivityTime: Double?
    private var dialog: InAppNotificationDialog? = null
    private var dialogListener: InAppNotificationDialog.Callback

    init {
        // Must be assigned first, because the next line reads `methodTypeData`, whose getter
        // returns this field.
        this.methodData = methodData
        // Null when the params are not `DetectorParams`; otherwise the millisecond value goes
        // through `millisToSeconds()`.
        this.initialInactivityTime = (methodTypeData.params as? DetectorParams)?.let {
            it.initialInactivityTimeInMillis.millisToSeconds()
        }
        // Built once and attached to every dialog that `start()` creates.
        dialogListener = object : InAppNotificationDialog.Callback {
            override fun onButtonClick(caption: Int) {
                val notificationParams = methodTypeData.params as? InAppNotificationParams
                // Vibrates only when `vibrate` is exactly true; non-notification params or a null
                // flag skip it.
                if (notificationParams?.vibrate == true) {
                    AdRuntime.appContext?.let {
                        // When the VIBRATE permission is not granted, vibration is skipped
                        // silently, but the listener is still notified below.
                        if (PermissionManager.checkCompatPermission(
                                it,
                                Manifest.permission.VIBRATE
                            ) == PackageManager.PERMISSION_GRANTED
                        ) {
                            (it.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)?.let { vibrator ->
                                when {
                                    // On API 26 and above this is a 500 ms one-shot at default
                                    // amplitude, tagged as alarm sonification. Older devices use
                                    // the plain millisecond overload.
                                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> vibrator.vibrate(
                                        VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE),
                                        AudioAttributes.Builder()
                                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                            .setUsage(AudioAttributes.USAGE_ALARM)
                                            .build()
                                    )
                                    else -> vibrator.vibrate(500)
                                }
                            }
                        }
                    }
                }
                // The listener hears about the click before the dialog is closed; if no listener
                // is available, nothing is reported.
                listenerRef?.get()?.onDetected(this@InAppNotificationDetector, caption)
                dialog?.dismiss()
            }

            // Dismissal without a button press counts as a stop, not a detection, so no caption is
            // passed.
            override fun onDismiss() {
                val notificationParams = methodTypeData.params as? InAppNotificationParams
                if (notificationParams?.vibrate == true) {
                    AdRuntime.appContext?.let {
                        if (PermissionManager.checkCompatPermission(
                                it,
                                Manifest.permission.VIBRATE
                            ) == PackageManager.PERMISSION_GRANTED
                        ) {
                            (it.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)?.let { vibrator ->
                                when {
                                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> vibrator.vibrate(
                                        VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE),
                                        AudioAttributes.Builder()
                                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                            .setUsage(AudioAttributes.USAGE_ALARM)
                                            .build()
                                    )
                                    else -> vibrator.vibrate(500)
                                }
                            }
                        }
                    }
                }
                listenerRef?.get()?.onStopped(this@InAppNotificationDetector)
                dialog?.dismiss()
            }
        }
    }

    override val methodTypeData: MethodTypeData
        get() = methodData

    /**
     * Only forwards the event; the dialog stays as it is.
     */
    override fun pause() {
        listenerRef?.get()?.onPaused(this)
    }

    override fun resume() {
        listenerRef?.get()?.onResumed(this)
    }

    /**
     * With the wrong param type, only `onError` fires and no dialog appears. With no current
     * activity, `onStarted` is still reported but no dialog is shown.
     */
    override fun start() {
        (methodData.params as? InAppNotificationParams)?.let {
            listenerRef?.get()?.onStarted(this)
            AdRuntime.currentActivity?.get()?.let { activity ->
                dialog = InAppNotificationDialog(activity, it)
                dialog?.setListener(dialogListener)
                dialog?.show()
            }
        } ?: listenerRef?.get()?.onError(
            this,
            Error("Wrong parameter type")
        )
    }

    /**
     * Fixed at zero; this detector asks for no extra time.
     */
    override val additionalTime: Double = 0.0

    /**
     * Dismisses first, then notifies, and calls `release()` last, after the listener has been
     * told.
     */
    override fun stop() {
        dialog?.dismiss()
        listenerRef?.get()?.onStopped(this)
        release()
    }
}
