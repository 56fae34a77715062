package com.obleno.interactivead

import com.ad.core.AdRuntime
import com.obleno.interactivead.internal.action.Action
import com.obleno.obfuscated.ipc.IpcClient

/** Interactive ads' shared state: the config, and the actions detected while the app was in the background. */
object InteractiveAdModule : IpcClient.IpcListener {
    val instance: InteractiveAdModule get() = this

    var config: InteractiveAdConfig = InteractiveAdConfig()

    private val pending = mutableListOf<Action>()

    /** The parked actions; they start when the app comes to the foreground. */
    fun pendingActions(): MutableList<Action> {
        AdRuntime.pluginModule?.addListener(this)
        return pending
    }

    override fun onUpdateProcessState(isInForeground: Boolean) {
        if (!isInForeground) return
        val actions = pending.toList()
        pending.clear()
        actions.forEach { it.start() }
    }
}

/** [maxMicOpen]: the longest the microphone stays open, in seconds. */
data class InteractiveAdConfig(val maxMicOpen: Double = 30.0, val ignoreSilenceDuration: Boolean = false)

enum class InteractivityEvent { START_APP, SKIP_AD, PLAY_MEDIA_FILE }
