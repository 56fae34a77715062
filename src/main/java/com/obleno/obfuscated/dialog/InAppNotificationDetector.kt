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
import com.obleno.obfuscated.util.time.TimeUtils

class InAppNotificationDetector(methodData: MethodTypeData) : DetectorController() {

    private val methodData: MethodTypeData
    private var initialInactivityTime: Double?
    private var dialog: InAppNotificationDialog? = null
    private var dialogListener: InAppNotificationDialog.Callback2

    init {
        this.methodData = methodData
        this.initialInactivityTime = (getMethodTypeData().params as? DetectorParams)?.let {
            TimeUtils.millisToSeconds(it.initialInactivityTimeInMillis)
        }
        dialogListener = object : InAppNotificationDialog.Callback2 {
            override fun onButtonClick(caption: Int) {
                val notificationParams = getMethodTypeData().params as? InAppNotificationParams
                if (notificationParams?.vibrate == true) {
                    AdRuntime.getAppContext()?.let {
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
                getListener()?.get()?.didDetect(this@InAppNotificationDetector, caption)
                dialog?.dismiss()
            }

            override fun onDismiss() {
                val notificationParams = getMethodTypeData().params as? InAppNotificationParams
                if (notificationParams?.vibrate == true) {
                    AdRuntime.getAppContext()?.let {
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
                getListener()?.get()?.didStop(this@InAppNotificationDetector)
                dialog?.dismiss()
            }
        }
    }

    override fun getMethodTypeData(): MethodTypeData {
        return this.methodData
    }

    override fun pause() {
        getListener()?.get()?.didPause(this)
    }

    override fun resume() {
        getListener()?.get()?.didResume(this)
    }

    override fun start() {
        (methodData.params as? InAppNotificationParams)?.let {
            getListener()?.get()?.didStart(this)
            AdRuntime.getCurrentActivity()?.get()?.let { activity ->
                dialog = InAppNotificationDialog(activity, it)
                dialog?.setListener(dialogListener)
                dialog?.show()
            }
        } ?: getListener()?.get()?.didFail(
            this,
            Error("Wrong parameter type")
        )
    }

    override fun getInitialInactivityTime(): Double? {
        return initialInactivityTime
    }

    override fun getAdditionalTime(): Double {
        return 0.0
    }

    override fun stop() {
        dialog?.dismiss()
        getListener()?.get()?.didStop(this)
        cleanup()
    }
}
