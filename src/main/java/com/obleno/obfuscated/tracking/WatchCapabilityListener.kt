/*
 * Finishes the tracking URL once the lookup for reachable watch_client nodes completes. With at
 * least one reachable node, it records a watch opportunity and registers a one-shot message
 * listener. After registration succeeds, it sends the capability request, and the reply adds the
 * tap-tap result before handing off to appendRemainingParams. If registration is cancelled or
 * fails, the listener is dropped and the URL is finished without that parameter. With no reachable
 * node, it records no opportunity and hands off at once.
 */
package com.obleno.obfuscated.tracking

import android.content.Context
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.wearable.CapabilityInfo
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Wearable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class WatchCapabilityListener(
    private val context: Context,
    private val parent: WatchCapabilityRequest,
    private val limitAdTracking: Boolean,
    private val listenerId: String?
) : OnCompleteListener<CapabilityInfo> {
    /**
     * Runs once when the capability lookup started by WatchCapabilityRequest completes.
     */
    override fun onComplete(task: Task<CapabilityInfo>) {
        // a cancelled lookup is finished by the WatchCapabilityCancelListener
        if (task.isCanceled) return
        if (task.isSuccessful) {
            val connectedWearables = task.result?.nodes
            // A null result or node set counts as zero nodes, which leads to the no-opportunity
            // branch.
            if ((connectedWearables?.size ?: 0) > 0) {
                // Set initial watch opportunity value
                parent.builder.appendQueryParameter(TrackingUrlHelper.TrackingParam.WATCH_OPPORTUNITY.key(), "1")

                val messageClientInstance = Wearable.getMessageClient(context)

                val messageListener = object : MessageClient.OnMessageReceivedListener {
                    override fun onMessageReceived(messageEvent: MessageEvent) {
                        // Removing the listener on the first message makes the hand-off happen
                        // once. A message with an unmatched path still proceeds to
                        // appendRemainingParams, just without the tap-tap parameter.
                        messageClientInstance.removeListener(this)
                        when (messageEvent.path) {
                            "/watch-tap-tap_capability_true" -> {
                                parent.builder.appendQueryParameter(TrackingUrlHelper.TrackingParam.TAP_TAP_CAPABILITY_WATCH.key(), "true")
                            }

                            "/watch-tap-tap_capability_false" -> {
                                parent.builder.appendQueryParameter(TrackingUrlHelper.TrackingParam.TAP_TAP_CAPABILITY_WATCH.key(), "false")
                            }
                        }
                        parent.helper.appendRemainingParams(parent.builder, limitAdTracking, listenerId, parent.callback)
                    }
                }

                messageClientInstance.addListener(messageListener)
                    .addOnCanceledListener {
                        messageClientInstance.removeListener(messageListener)
                        parent.helper.appendRemainingParams(parent.builder, limitAdTracking, listenerId, parent.callback)
                    }
                    .addOnFailureListener { exception ->
                        messageClientInstance.removeListener(messageListener)
                        parent.helper.appendRemainingParams(parent.builder, limitAdTracking, listenerId, parent.callback)
                    }
                    .addOnSuccessListener {
                        // The request goes out only after the listener is registered, so the reply
                        // cannot arrive before anything is listening.
                        CoroutineScope(Dispatchers.IO).launch {
                            fetchWatchCapability(context, connectedWearables)
                        }
                    }

                // Returning here leaves completion to the listener callbacks, because falling
                // through would append a second watch opportunity value.
                return
            }
        }
        // Reached when the lookup fails, returns a null result, or finds no reachable node.
        parent.builder.appendQueryParameter(TrackingUrlHelper.TrackingParam.WATCH_OPPORTUNITY.key(), "0")
        parent.helper.appendRemainingParams(parent.builder, limitAdTracking, listenerId, parent.callback)
    }
}
