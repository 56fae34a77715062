/*
 * A bound Android service that passes the process's foreground state to a client over Messenger
 * IPC. Each bind or rebind creates a fresh ProcessIpcModel, registers the service as its listener
 * and initializes the SDK. The client first sends MSG_SEND_CLIENT_MESSENGER carrying its replyTo
 * Messenger. It then sends MSG_INITIALIZE_REQUEST to start lifecycle tracking. From then on, each
 * foreground change returns as MSG_FOREGROUND_STATUS_RESPONSE. Unbinding, destruction or a failed
 * send releases the model and forgets the client Messenger. These also clean up the SDK, but only
 * if this service initialized it.
 */
package com.ad.core.multiprocess.ipc

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import com.ad.core.AdRuntime
import com.ad.core.multiprocess.internal.ProcessIpcModel
import com.obleno.obfuscated.client.IpcMessageType
import com.obleno.obfuscated.logging.Logger
import com.obleno.obfuscated.ipc.IpcClient
import com.obleno.obfuscated.ad.stackTraceString
import com.obleno.sdk.OblenoSDK
import java.lang.ref.WeakReference

internal class ProcessIpcService : Service(), IpcClient.IpcListener {

    internal var incomingMessenger: Messenger = Messenger(ServiceIncomingHandler(this@ProcessIpcService))
    internal var outgoingMessenger: Messenger? = null
    internal var processIpcModel: ProcessIpcModel? = null

    class ServiceIncomingHandler(processIpcService: ProcessIpcService) :
        Handler(Looper.getMainLooper()) {
        /**
         * The handler runs on the main looper and holds the service weakly. A collected service
         * turns each handled message into a no-op.
         */
        private val serviceRef: WeakReference<ProcessIpcService> = WeakReference(processIpcService)

        override fun handleMessage(msg: Message) {
            Logger.log(
                TAG,
                "ServiceIncomingHandler:handleMessage: receiving msg what = ${msg.what} - ${
                    IpcMessageType.values().firstOrNull { it.code == msg.what }
                }, arg1 = ${msg.arg1}, arg2 = ${msg.arg2}, data = ${msg.data}, replyTo = ${msg.replyTo}"
            )
            val service = serviceRef.get()
            when (msg.what) {
                IpcMessageType.MSG_SEND_CLIENT_MESSENGER.code -> {
                    // Until this message arrives, outgoingMessenger is null and
                    // sendMessageToClient silently drops every message.
                    service?.outgoingMessenger = msg.replyTo
                }

                IpcMessageType.MSG_INITIALIZE_REQUEST.code -> {
                    // Foreground tracking starts only on this request, so the client receives no
                    // state updates before asking.
                    service?.processIpcModel?.initialize()
                }

                else -> super.handleMessage(msg)
            }
        }
    }

    /**
     * True when AdRuntime.appContext was null at bind time, meaning this service is responsible
     * for cleaning up the SDK.
     */
    private var ownsSdk = false

    private fun releaseResources() {
        processIpcModel?.cleanup()
        processIpcModel = null

        outgoingMessenger = null

        // the service runs in the app's process: it stops the SDK only if it started it
        if (ownsSdk) {
            OblenoSDK.cleanup()
            ownsSdk = false
        }
    }

    override fun onBind(intent: Intent): IBinder {
        val processModel = ProcessIpcModel()
        processIpcModel = processModel
        processModel.addListener(this)

        // Initialize the SDK when the process service is bounded and ready
        if (AdRuntime.appContext == null) ownsSdk = true
        // ownsSdk is decided before this call runs, so it reflects whether a context existed
        // before the service's own initialization.
        OblenoSDK.initialize(this.applicationContext)
        return incomingMessenger.binder
    }

    override fun onRebind(intent: Intent) {
        // The previous model was already cleaned up and nulled in onUnbind, so this one starts
        // with no listeners except the service.
        val processModel = ProcessIpcModel()
        processIpcModel = processModel
        processModel.addListener(this)
        // Re-initialize the SDK when the process service is bounded again and ready
        if (AdRuntime.appContext == null) ownsSdk = true
        OblenoSDK.initialize(this.applicationContext)
    }

    override fun onCreate() {
        super.onCreate()
    }

    override fun onDestroy() {
        releaseResources()
        super.onDestroy()
    }

    override fun onUnbind(intent: Intent): Boolean {
        // Each unbind tears down the model and the client Messenger, so a rebinding client must
        // send its Messenger again.
        releaseResources()
        // Return true  to call onRebind the next time a client binds to the same service.
        return true
    }

    override fun onUpdateProcessState(newForegroundState: Boolean) {
        // The state travels in arg1, with 1 meaning foreground and 0 meaning background. No bundle
        // is attached.
        sendMessageToClient(
            msgType = IpcMessageType.MSG_FOREGROUND_STATUS_RESPONSE,
            argInt = if (newForegroundState) 1 else 0,
            bundle = null
        )
    }

    internal fun sendMessageToClient(msgType: IpcMessageType, argInt: Int, bundle: Bundle?) {
        Logger.log(TAG, "sendMessageToClient: sending msgType = $msgType, argInt = $argInt, bundle = $bundle")
        try {
            // arg2 is always 0. The bundle becomes the message data only when it is non-null.
            val msg = Message.obtain(null, msgType.code, argInt, 0).apply {
                if (bundle != null) {
                    data = bundle
                }
            }
            outgoingMessenger?.send(msg)
        } catch (e: RemoteException) {
            Logger.logError(TAG, "sendMessageToClient: RemoteException while sending message to view: ${e.stackTraceString()}")
            // A RemoteException on send is treated as a lost client, and everything is released as
            // if the service were unbound.
            releaseResources()
            e.printStackTrace()
        }
    }

    companion object {
        private const val TAG = "ProcessIpcService"
    }
}
