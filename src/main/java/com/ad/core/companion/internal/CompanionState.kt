/*
 * Keeps the ad currently shown by companion views and fans it out to every registered
 * CompanionModel, each referenced weakly. An update cancels any pending hide; completion schedules
 * a hide on the main looper that clears the ad for all models after options.extraExposureTime
 * seconds. isIdle records whether creative-view tracking is still due for the current ad.
 */
package com.ad.core.companion.internal

import android.os.Handler
import android.os.Looper
import com.ad.core.adBaseManager.internal.AdDataImpl
import com.ad.core.companion.AdCompanionOptions
import com.obleno.obfuscated.ad.AdBaseManagerForModules
import java.lang.ref.WeakReference

internal class CompanionState {

    var ad: AdDataImpl? = null
        private set

    var adBaseManager: AdBaseManagerForModules? = null
        private set

    var isIdle: Boolean = true
        private set

    private val handler = Handler(Looper.getMainLooper())
    private val models = ArrayList<WeakReference<CompanionModel>>()

    var options: AdCompanionOptions = AdCompanionOptions()
        private set

    private var hideScheduled: Boolean = false

    fun updateAd(adBaseManager: AdBaseManagerForModules?, ad: AdDataImpl?) {
        // Ignore blank ad notifications while a hide is scheduled
        if (hideScheduled && (ad?.companionResource == null || ad.companionResourceType == null)) {
            return
        }

        handler.removeCallbacks(hideRunnable)
        hideScheduled = false
        this.isIdle = false
        this.adBaseManager = adBaseManager
        dispatchAd(ad)
    }

    private fun dispatchAd(ad: AdDataImpl?) {
        this.ad = ad
        models.forEach { weakRef ->
            weakRef.get()?.bindAd(this.ad, this.adBaseManager)
        }
    }

    private fun removeClearedModels() {
        val iterator = models.iterator()
        while (iterator.hasNext()) {
            if (iterator.next().get() == null) {
                iterator.remove()
            }
        }
    }

    fun setOptions(options: AdCompanionOptions) {
        this.options = options
    }

    fun addModel(model: CompanionModel) {
        removeClearedModels()
        // Models are compared by referent, so a second registration of the same model adds
        // nothing.
        if (models.none { it.get() == model }) {
            models.add(WeakReference(model))
        }
    }

    fun removeModel(model: CompanionModel) {
        removeClearedModels()
        val iterator = models.iterator()
        while (iterator.hasNext()) {
            if (iterator.next().get() == model) {
                iterator.remove()
                break
            }
        }
    }

    fun markIdle() {
        this.isIdle = true
    }

    fun scheduleHide() {
        // Double.MAX_VALUE means never hide; for example, 2.5 seconds gives a 2500 ms delay, and
        // nothing is scheduled when the current ad lacks a resource or type.
        if (options.extraExposureTime != Double.MAX_VALUE && ad?.companionResource != null && ad?.companionResourceType != null) {
            val delayMillis = (options.extraExposureTime * 1000).toLong()
            handler.postDelayed(hideRunnable, delayMillis)
            hideScheduled = true
        }
    }

    fun reset() {
        handler.removeCallbacks(hideRunnable)
        // Models receive a null ad before the list is cleared, so their views drop the old
        // content.
        dispatchAd(null)
        models.clear()
        this.isIdle = true
        adBaseManager = null
        options = AdCompanionOptions()
    }

    private val hideRunnable = Runnable {
        this.isIdle = true

        adBaseManager = null
        dispatchAd(null)
        hideScheduled = false
    }
}
