package com.obleno.obfuscated.ipc

/**
 * Tells whether the app is in the foreground, within this process or through the SDK's IPC service.
 */
interface IpcClient {
    interface IpcListener {
        fun onUpdateProcessState(isInForeground: Boolean)
    }

    fun initialize()

    fun cleanup()

    fun addListener(listener: IpcListener)

    fun removeListener(listener: IpcListener)

    fun isForeground(): Boolean
}
