/*
 * Drives an ad video model that lives in AdVideoService, talking to it through Messenger IPC on
 * behalf of one clientId. initializeModel binds to the service. Once it connects, the client sends
 * its reply messenger and an initialize request, and each later interface call becomes a message
 * carrying clientId. Replies arrive on the main thread in VideoClientHandler, which forwards them
 * to the weakly held listener. Messages go out only while bound; cleanupModel or a failed send
 * drops the binding, so later calls do nothing until the service connects again.
 */
package com.obleno.obfuscated.video

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.view.MotionEvent
import android.view.Surface
import com.ad.core.video.AdVideoState
import com.ad.core.video.internal.AdVideoModelInterface
import com.ad.core.video.ipc.AdVideoService
import com.obleno.obfuscated.ad.stackTraceString
import com.obleno.obfuscated.logging.Logger
import java.lang.ref.WeakReference

internal class AdVideoClient(appContext: Context, private val clientId: Int) : AdVideoModelInterface {
    private var bound = false
    private val context: Context = appContext
    /**
     * Held weakly, so the caller must keep its own strong reference; once the listener is
     * collected, replies are dropped.
     */
    var listener: WeakReference<AdVideoModelInterface.Listener>? = null
        private set
    private var serviceMessenger: Messenger? = null
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName?, binder: IBinder?) {
            binder?.let {
                serviceMessenger = Messenger(it)
                bound = true
                // Only this first message sets replyTo. It is sent ahead of the initialize
                // request, whose response is handled by VideoClientHandler.
                sendMessage(MessageType.MSG_SEND_CLIENT_MESSENGER, 0, null, true)
                sendMessage(MessageType.MSG_INITIALIZE_REQUEST, 0, null, false)
            }
        }

        override fun onServiceDisconnected(className: ComponentName?) {
            serviceMessenger = null
            bound = false
        }
    }
    /**
     * The handler gets only a weak reference, so queued replies do not keep this client alive.
     */
    private val replyMessenger = Messenger(VideoClientHandler(WeakReference(this)))

    override fun cleanupModel() {
        // bound only tells a connected service: the binding is released even before it connects or after it is lost
        runCatching { context.unbindService(connection) }
        serviceMessenger = null
        bound = false
    }

    override fun initializeModel() {
        val intent = Intent(context, AdVideoService::class.java)
        try {
            // Putting clientId in the intent data makes each client's intent distinct, because
            // Android compares data when matching bind intents. The service therefore receives a
            // separate onBind for each clientId.
            intent.data = Uri.parse("content://$clientId")
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        } catch (e: Exception) {
            Logger.log(category = "AdVideoClient", message = "Unable to bind to AdVideoService: exception = ${e.stackTraceString()}")
        }
    }

    fun sendMessage(msgType: MessageType, argInt: Int, data: Bundle?, setReplyHandler: Boolean) {
        // Before onServiceConnected, or after cleanupModel or a disconnect, messages are silently
        // dropped.
        if (!bound) {
            return
        }

        try {
            // arg1 carries the per-call integer, which is the state value for setAdVideoState and
            // 0 otherwise; arg2 carries the clientId.
            val msg = Message.obtain(null, msgType.code, argInt, clientId)
            data?.let {
                msg.data = it
            }
            if (setReplyHandler) {
                msg.replyTo = replyMessenger
            }
            serviceMessenger?.send(msg)
        } catch (e: RemoteException) {
            Logger.logError(category = "AdVideoClient", message = "sendMessageToAdVideoService: [$clientId] sending message to ad video service failed! Exception = ${e.stackTraceString()}")
            // After a failed send the binding is released, so every later call is dropped until
            // the service connects again.
            cleanupModel()
        }
    }

    /**
     * A nested rather than inner class, so it holds no implicit reference to the client. Replies
     * are ignored once the client or its listener has been collected.
     */
    class VideoClientHandler(private val clientRef: WeakReference<AdVideoClient>) : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            clientRef.get()?.let {
                val listener = it.listener?.get() ?: return
                val clientId = it.clientId
                when (msg.what) {
                    MessageType.MSG_INITIALIZE_RESPONSE.code -> listener.onInitializationFinished(clientId)
                    MessageType.MSG_CLEAN_UP_RESPONSE.code -> listener.onCleanupFinished(clientId)
                    MessageType.MSG_ON_VIDEO_SIZE_CHANGED_RESPONSE.code -> {
                        listener.onVideoSizeChanged(
                            clientId,
                            msg.data.getInt("videoWidth"),
                            msg.data.getInt("videoHeight")
                        )
                    }

                    MessageType.MSG_ON_VIDEO_CLICK_THROUGH_CHANGED_RESPONSE.code -> {
                        listener.onVideoClickThroughChanged(clientId, msg.data.getString("videoClickThrough"))
                    }

                    MessageType.MSG_ON_APP_STATE_CHANGED_RESPONSE.code -> {
                        listener.onAppStateChanged(clientId, msg.data.getBoolean("isInForeground"))
                    }

                    MessageType.MSG_ON_VIDEO_STARTED.code -> listener.onVideoStarted(clientId)
                    MessageType.MSG_ON_VIDEO_ENDED.code -> listener.onVideoEnded(clientId)
                    MessageType.MSG_ON_VIDEO_BUFFERING_START.code -> listener.onVideoBufferingStart(clientId)
                    MessageType.MSG_ON_VIDEO_BUFFERING_END.code -> listener.onVideoBufferingEnd(clientId)
                    else -> super.handleMessage(msg)
                }
            }
        }
    }

    override fun clearSurface() {
        sendMessage(MessageType.MSG_CLEAR_SURFACE_REQUEST, 0, null, false)
    }

    override fun fireClickTrackingUrls() {
        sendMessage(MessageType.MSG_FIRE_CLICK_TRACKINGS_REQUEST, 0, null, false)
    }

    override fun notifyMotionEventUp(event: MotionEvent) {
        val data = Bundle()
        data.putParcelable("event", event)
        sendMessage(MessageType.MSG_NOTIFY_MOTION_EVENT_UP_REQUEST, 0, data, false)
    }

    override fun setAdVideoState(state: AdVideoState) {
        sendMessage(MessageType.MSG_SET_AD_VIDEO_STATE_REQUEST, state.rawValue, null, false)
    }

    /**
     * A null listener is wrapped as an empty reference, which makes the handler drop every reply.
     */
    override fun setListener(listener: AdVideoModelInterface.Listener?) {
        this.listener = WeakReference(listener)
    }

    override fun setSurface(surface: Surface) {
        val data = Bundle()
        data.putParcelable("surface", surface)
        sendMessage(MessageType.MSG_SET_SURFACE_REQUEST, 0, data, false)
    }
}
