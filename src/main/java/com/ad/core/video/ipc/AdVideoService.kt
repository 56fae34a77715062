/*
 * Keeps one AdVideoModel per video view id for bound clients and exchanges Messenger messages with
 * them. A client binds with an intent whose data string holds the view id. onBind creates that
 * view's model and returns a Messenger whose handler sends each request to the model named by
 * arg2. Model callbacks reach a client only after it has sent MSG_SEND_CLIENT_MESSENGER with its
 * replyTo, because sendMessageToClient looks up outgoingMessengerMap and sends nothing when no
 * entry exists. Unbinding, or a failed send, detaches and removes the view's model and its reply
 * messenger.
 */
package com.ad.core.video.ipc

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Parcelable
import android.os.RemoteException
import android.view.MotionEvent
import android.view.Surface

import com.ad.core.video.AdVideoState
import com.ad.core.video.internal.AdVideoModel
import com.ad.core.video.internal.AdVideoModelInterface
import com.obleno.obfuscated.logging.Logger
import com.obleno.obfuscated.ad.stackTraceString
import com.obleno.obfuscated.video.MessageType

import java.lang.ref.WeakReference

class AdVideoService : Service(), AdVideoModelInterface.Listener {
	/**
	 * All three maps are keyed by video view id; the ServiceMessageHandler and the service's
	 * lifecycle callbacks both run on the main thread.
	 */
	internal var incomingMessengerMap = mutableMapOf<Int, Messenger>()
	internal var outgoingMessengerMap = mutableMapOf<Int, Messenger>()
	internal var videoModelMap = mutableMapOf<Int, AdVideoModel>()

	/**
	 * Holds the service through a WeakReference, so requests that arrive after the service is
	 * collected are ignored.
	 */
	class ServiceMessageHandler(adVideoService: AdVideoService) : Handler(Looper.getMainLooper()) {
		private val serviceRef = WeakReference(adVideoService)

		override fun handleMessage(msg: Message) {
			val service = serviceRef.get()

			when (msg.what) {
				// Stores the client's reply Messenger for view arg2 and replaces any earlier one.
				MessageType.MSG_SEND_CLIENT_MESSENGER.code -> service?.outgoingMessengerMap?.set(msg.arg2, msg.replyTo)
				MessageType.MSG_INITIALIZE_REQUEST.code -> service?.videoModelMap?.get(msg.arg2)?.initializeModel()
				MessageType.MSG_SET_SURFACE_REQUEST.code -> {
					// The request is ignored if the "surface" entry is missing or is not a
					// Surface.
					val surface = msg.data.getParcelable<Parcelable>("surface") as? Surface

					surface?.let {
						service?.videoModelMap?.get(msg.arg2)?.setSurface(surface)
					}
				}
				MessageType.MSG_CLEAR_SURFACE_REQUEST.code -> service?.videoModelMap?.get(msg.arg2)?.clearSurface()
				MessageType.MSG_FIRE_CLICK_TRACKINGS_REQUEST.code -> service?.videoModelMap?.get(msg.arg2)?.fireClickTrackingUrls()
				MessageType.MSG_SET_AD_VIDEO_STATE_REQUEST.code -> {
					// The state code travels in arg1 while the view id is in arg2; a code that
					// maps to null is ignored.
					val state = AdVideoState.toAdVideoState(msg.arg1)

					state?.let {
						service?.videoModelMap?.get(msg.arg2)?.setAdVideoState(state)
					}
				}
				MessageType.MSG_NOTIFY_MOTION_EVENT_UP_REQUEST.code -> {
					val event = msg.data.getParcelable<Parcelable>("event") as? MotionEvent

					event?.let {
						service?.videoModelMap?.get(msg.arg2)?.notifyMotionEventUp(event)
					}
				}
				else -> super.handleMessage(msg)
			}
		}
	}

	/**
	 * Returns null when the intent carries no parseable view id, so the client gets no binder.
	 */
	override fun onBind(intent: Intent): IBinder? {
		return parseViewId(intent)?.let { vid ->
			val msgHandler = Messenger(ServiceMessageHandler(this))
			incomingMessengerMap[vid] = msgHandler
			videoModelMap[vid] = AdVideoModel(vid)
			videoModelMap[vid]?.setListener(this)
			msgHandler.binder
		}
	}

	override fun onCreate() {
		super.onCreate()
	}

	override fun onRebind(intent: Intent) {
		// Called after onUnbind returned true, which had removed this view's model, so a fresh
		// model and listener are created.
		parseViewId(intent)?.let { vid -> videoModelMap[vid] = AdVideoModel(vid).also { it.setListener(this) } }
	}

	override fun onUnbind(intent: Intent): Boolean {
		parseViewId(intent)?.let { vid -> removeVideoView(vid) }

		// Returning true asks the system to call onRebind, rather than onBind, for later binds
		// with this intent.
		return true
	}

	override fun onDestroy() {
		incomingMessengerMap.clear()
		outgoingMessengerMap.clear()
		videoModelMap.clear()

		super.onDestroy()
	}

	override fun onInitializationFinished(vid: Int) = sendMessageToClient(vid, MessageType.MSG_INITIALIZE_RESPONSE)

	override fun onCleanupFinished(vid: Int) = sendMessageToClient(vid, MessageType.MSG_CLEAN_UP_RESPONSE)

	/**
	 * The client reads the size from the bundle keys "videoWidth" and "videoHeight".
	 */
	override fun onVideoSizeChanged(vid: Int, videoWidth: Int, videoHeight: Int) {
		val bundle = Bundle().apply {
			putInt("videoWidth", videoWidth)
			putInt("videoHeight", videoHeight)
		}
		sendMessageToClient(vid, MessageType.MSG_ON_VIDEO_SIZE_CHANGED_RESPONSE, bundle = bundle)
	}

	override fun onVideoStarted(vid: Int) = sendMessageToClient(vid, MessageType.MSG_ON_VIDEO_STARTED)

	override fun onVideoEnded(vid: Int) = sendMessageToClient(vid, MessageType.MSG_ON_VIDEO_ENDED)

	override fun onVideoClickThroughChanged(vid: Int, videoClickThrough: String?) {
		val bundle = Bundle().apply { putString("videoClickThrough", videoClickThrough) }
		sendMessageToClient(vid, MessageType.MSG_ON_VIDEO_CLICK_THROUGH_CHANGED_RESPONSE, bundle = bundle)
	}

	override fun onVideoBufferingStart(vid: Int) = sendMessageToClient(vid, MessageType.MSG_ON_VIDEO_BUFFERING_START)

	override fun onVideoBufferingEnd(vid: Int) = sendMessageToClient(vid, MessageType.MSG_ON_VIDEO_BUFFERING_END)

	override fun onAppStateChanged(vid: Int, isInForeground: Boolean) {
		val bundle = Bundle().apply { putBoolean("isInForeground", isInForeground) }
		sendMessageToClient(vid, MessageType.MSG_ON_APP_STATE_CHANGED_RESPONSE, bundle = bundle)
	}

	/**
	 * argInt goes into arg1 and arg2 is always 0; the message is sent only if the client has
	 * registered a reply Messenger.
	 */
	internal fun sendMessageToClient(vid: Int, msgType: MessageType, argInt: Int = 0, bundle: Bundle? = null) {
		try {
			val msg = Message.obtain(null, msgType.code, argInt, 0)
			bundle?.let { msg.data = it }
			outgoingMessengerMap[vid]?.send(msg)
		} catch (e: RemoteException) {
			Logger.logError("AdVideoService", "sendMessageToClient: [$vid]: RemoteException while sending message to view: ${e.stackTraceString()}")
			// A RemoteException is treated as the client being gone, so its model and reply
			// messenger are dropped.
			removeVideoView(vid)
			e.printStackTrace()
		}
	}

	private fun parseViewId(intent: Intent): Int? {
		// "content://100" where the last part of the path denotes identifier of the video view
		val uri = intent.dataString ?: return null

		return if (uri.startsWith("content://")) {
			uri.substring(10).toIntOrNull() // 10 denotes length of the string "content://"
		} else {
			null // Handle the case when the URI does not start with "content://"
		}
	}

	private fun removeVideoView(videoViewId: Int) {
		// The service stops being the model's listener before cleanupModel runs, so callbacks from
		// the cleanup are not routed through it.
		videoModelMap[videoViewId]?.setListener(null)
		videoModelMap[videoViewId]?.cleanupModel()
		outgoingMessengerMap.remove(videoViewId)
		videoModelMap.remove(videoViewId)
	}
}
