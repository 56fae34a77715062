/*
 * Keeps one process-wide list of modules, each wrapped in a listener that turns ad manager
 * callbacks into module events. A module counts once, by equality. When an ad or ad break manager
 * is attached, every module in the list at that moment is attached to it and its listener is
 * subscribed, so modules must be added before that call to receive its events. The list is guarded
 * by its own lock.
 */
package com.obleno.obfuscated.ad

import com.ad.core.adBaseManager.AdBaseManager
import com.ad.core.adBaseManager.AdData
import com.ad.core.adBaseManager.AdEvent
import com.obleno.obfuscated.event.ModuleEventImpl
import com.obleno.obfuscated.manager.AdPlaybackManager

object ModuleListenerRegistry {
    private val listeners = ArrayList<ModuleListener>()

    class ModuleListener(val module: Module) : AdEventListener {
        override fun onModuleEvent(adBaseManagerForModules: AdBaseManagerForModules, event: AdStatus) = module.handleEvent(event)

        override fun onEventErrorReceived(
            adBaseManager: AdBaseManager,
            ad: AdData?,
            error: Error,
        ) {
            // Callbacks from a manager that is not AdBaseManagerForModules, or with a non-AdInfo
            // ad, are dropped without notice; a null ad is passed on as null.
            val adBaseManagerForModules = adBaseManager as? AdBaseManagerForModules
            if (adBaseManagerForModules != null && (ad == null || ad is AdInfo)) {
                module.handleEvent(
                    ModuleEventImpl(
                        AdEvent.Type.Other.Error,
                        adBaseManagerForModules,
                        ad as? AdInfo,
                        null,
                        error,
                    )
                )
            }
        }

        override fun onEventReceived(adBaseManager: AdBaseManager, event: AdEvent) {
            val adBaseManagerForModules = adBaseManager as? AdBaseManagerForModules
            // Same filter as the error path. Here the event's own type and extra data are
            // forwarded with no error.
            if (adBaseManagerForModules != null && (event.ad == null || event.ad is AdInfo)) {
                module.handleEvent(
                    ModuleEventImpl(
                        event.type,
                        adBaseManagerForModules,
                        event.ad as? AdInfo,
                        event.extraAdData,
                        null
                    )
                )
            }
        }

    }

    fun clear() {
        synchronized(listeners) {
            listeners.clear()
        }
    }

    fun attachAdManager(adManager: AdPlaybackManager) {
        // The lock is held only to copy the list, so module and manager code runs outside it while
        // other threads change the list.
        for (listener in synchronized(listeners) { listeners.toList() }) {
            listener.module.attach(adManager)
            adManager.addListener(listener)
        }
    }

    fun attachAdBreakManager(adBreakManager: com.obleno.obfuscated.playback.AdPlaybackManager) {
        for (listener in synchronized(listeners) { listeners.toList() }) {
            listener.module.attach(adBreakManager)
            adBreakManager.addListener(listener)
        }
    }

    fun addModule(module: Module) {
        synchronized(listeners) {
            // Duplicates are found with module equality, so adding an equal module again is a
            // no-op.
            val filtered = listeners.filter { it.module == module }
            if (filtered.isEmpty()) {
                listeners.add(ModuleListener(module))
            }
        }
    }

    fun removeModule(module: Module) {
        synchronized(listeners) {
            listeners.removeAll { it.module == module }
        }
    }
}
