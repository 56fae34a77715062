/*
 * Binds to ProcessIpcService and tracks whether the process is in the foreground from the
 * service's replies, passing each change to weakly held listeners. initialize binds once. On
 * connection the client sends its reply messenger, then an initialize request, and foreground
 * status responses arrive on the main thread through IncomingHandler. A lost connection is retried
 * after 10 s while still initialized, a failed send unbinds, and cleanup drops the listeners and
 * the binding.
 */
package com.obleno.obfuscated.client

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import com.ad.core.multiprocess.ipc.ProcessIpcService
import com.obleno.obfuscated.ad.stackTraceString
import com.obleno.obfuscated.ipc.IpcClient
import com.obleno.obfuscated.logging.Logger
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

private const val LOG_TAG: String = "ProcessIpcClient"

class ProcessIpcClient(private val appContext: Context) : IpcClient {

    /**
     * The client is held weakly, so a pending reply does not keep it alive; replies that arrive
     * after it is collected are ignored.
     */
    class IncomingHandler(private val clientRef: WeakReference<ProcessIpcClient>): Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            Logger.log(LOG_TAG, "ClientIncomingHandler:handleMessage: receiving msg what = ${msg.what} - ${IpcMessageType.values().find { it.code == msg.what }}, arg1 = ${msg.arg1}, arg2 = ${msg.arg2}, data = ${msg.data}, replyTo = ${msg.replyTo}")
            if (msg.what == IpcMessageType.MSG_FOREGROUND_STATUS_RESPONSE.code) {
                clientRef.get()?.let {
                    // Any nonzero arg1 means foreground. Listeners get the new value through
                    // isForeground().
                    it.foreground = msg.arg1 != 0
                    it.listeners.forEach { listener -> listener.get()?.onUpdateProcessState(it.isForeground()) }
                }
            } else {
                super.handleMessage(msg)
            }
        }
    }
    private val serviceConnection = object: ServiceConnection {
        override fun onServiceConnected(className: ComponentName?, binder: IBinder?) {
            Logger.log(LOG_TAG, "ServiceConnection:onServiceConnected")
            binder?.let {
                serviceMessenger = Messenger(it)
                bound = true
                // The client messenger goes out first, with replyTo set; the initialize request
                // that follows carries no replyTo.
                sendMessage(IpcMessageType.MSG_SEND_CLIENT_MESSENGER, 0, null, true)
                sendMessage(IpcMessageType.MSG_INITIALIZE_REQUEST, 0, null, false)
            }
        }

        override fun onServiceDisconnected(className: ComponentName?) {
            Logger.log(LOG_TAG, "ServiceConnection:onServiceDisconnected")

            serviceMessenger = null
            bound = false

            // Try to bind to the service again in 10s
            if (initialized) {
                // initialized is read again when the delay ends, so cleanup within those 10 s
                // skips the rebind.
                Handler(Looper.getMainLooper()).postDelayed({ if (initialized) bindService() }, 10000)
            }
        }
    }

    private val replyMessenger = Messenger(IncomingHandler(WeakReference(this)))
    val listeners = CopyOnWriteArrayList<WeakReference<IpcClient.IpcListener>>()
    private var initialized = false
    private var foreground = false
    private var serviceMessenger: Messenger? = null
    private var bound = false

    fun sendMessage(msgType: IpcMessageType, argInt: Int, bundle: Bundle?, addReplyTo: Boolean) {
        Logger.log(LOG_TAG, "sendMessageToProcessIpcService: sending msgType = ${msgType}, argInt = ${argInt}, bundle = null, addReplyTo = ${addReplyTo}")
        // Messages sent while unbound are dropped, not queued.
        if (!bound) return
        try {
            val message = Message.obtain(null, msgType.code, argInt, 0)
            if (addReplyTo) message.replyTo = replyMessenger
            serviceMessenger?.send(message)
        } catch (e: RemoteException) {
            Logger.logError(LOG_TAG, "sendMessageToProcessIpcService: sending message to ProcessIpcService failed! Exception = ${e.stackTraceString()}")
            // On a RemoteException the binding is released, and later sends return early until the
            // service reconnects.
            if (bound) {
                appContext.unbindService(serviceConnection)
                serviceMessenger = null
                bound = false
            }
        }
    }

    override fun initialize() {
        // Repeated calls are ignored until cleanup resets the flag.
        if (initialized) return
        initialized = true
        bindService()
    }

    override fun cleanup() {
        if (!initialized) return
        initialized = false

        listeners.clear()

        // bound only tells a connected service: the binding is released even before it connects or after it is lost
        runCatching { appContext.unbindService(serviceConnection) }
        serviceMessenger = null
        bound = false
    }

    override fun addListener(listener: IpcClient.IpcListener) {
        pruneListeners()
        // A listener equal to a live entry is not added twice.
        if (listeners.any{ it.get() == listener }) return
        listeners.add(WeakReference(listener))
    }

    override fun removeListener(listener: IpcClient.IpcListener) {
        pruneListeners()
        // CopyOnWriteArrayList iterates a snapshot, so removing inside the loop does not throw,
        // and every matching entry is removed.
        for (l in listeners) {
            if (l.get() == listener) {
                listeners.remove(l)
            }
        }
    }

    override fun isForeground() = foreground

    private fun bindService() {
        val intent = Intent(appContext, ProcessIpcService::class.java)
        try {
            // BIND_AUTO_CREATE starts the service if needed. A failure here is only logged, and
            // initialized stays true.
            appContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        } catch (it: Exception) {
            Logger.log(LOG_TAG, "Unable to bind to ProcessIpcService: exception = ${it.stackTraceString()}")
        }
    }

    private fun pruneListeners() {
        // Drops entries whose listener has been garbage-collected.
        for (l in listeners) {
            if (l.get() == null) {
                listeners.remove(l)
            }
        }
    }
}
