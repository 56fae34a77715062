/*
 * Routes ad status events into one shared CompanionState: updated or newly playing ads are handed
 * to it, completion asks it to schedule a hide, and all other events are ignored.
 */
package com.ad.core.companion.internal

import com.ad.core.adBaseManager.AdEvent
import com.ad.core.adBaseManager.internal.AdDataImpl
import com.obleno.obfuscated.ad.AdBaseManagerForModules
import com.obleno.obfuscated.ad.AdStatus
import com.obleno.obfuscated.ad.Module

internal object CompanionManager : Module {

    var state: CompanionState = CompanionState()
        private set

    /**
     * The old state is reset first so its pending hide and model list are cleared before a fresh
     * instance replaces it.
     */
    fun reset() {
        state.reset()
        state = CompanionState()
    }

    override fun attach(adBaseManagerForModules: AdBaseManagerForModules) {}

    override fun handleEvent(event: AdStatus) {
        when (event.type) {
            AdEvent.Type.State.AdUpdated,
            AdEvent.Type.State.DidStartPlaying -> {
                state.updateAd(event.adBaseManager, event.ad as? AdDataImpl)
            }

            AdEvent.Type.State.Completed -> {
                state.scheduleHide()
            }

            else -> {
            }
        }
    }
}
