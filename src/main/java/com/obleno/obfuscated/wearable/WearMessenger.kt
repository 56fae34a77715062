/*
 * Sends messages to wearable nodes connected through the Wearable API and lists those nodes. It
 * blocks on the returned Tasks inside Dispatchers.IO, so callers suspend rather than block their
 * own thread. sendMessage turns the message into parcel bytes, then targets either the requested
 * node or every connected node. fetchConnectedNodes returns the node list, or null on failure.
 */
package com.obleno.obfuscated.wearable

import android.content.Context
import android.os.Parcel
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.Wearable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class WearMessenger(private val appContext: Context) {

    suspend fun sendMessage(path: String, nodeId: String?, message: ParcelableMessage?) {
        withContext(Dispatchers.IO) {
            // A set, so a node id reported twice is still messaged only once.
            val nodes = mutableSetOf<String>()

            // Find all wear devices connected to the phone
            Wearable.getNodeClient(appContext).connectedNodes.let {

                // Serialize ParcelableMessage into ByteArray
                val serialized = message?.let {
                    // recycle runs after marshall has returned its byte array, so the payload
                    // stays usable once the parcel is released; a null message sends an empty
                    // payload.
                    val parcel = Parcel.obtain()
                    it.writeToParcel(parcel, 0)
                    parcel.marshall().also { parcel.recycle() }
                } ?: byteArrayOf()

                try {
                    // A failure here or in any send lands in the catch below, which also stops the
                    // loop before the remaining nodes get the message.
                    val connectedNodes = Tasks.await<List<Node>>(it)
                    for (connectedNode in connectedNodes) {
                        nodes.add(connectedNode.id)
                    }
                    // With no connected nodes nothing is sent and no error is raised.
                    if (nodes.isNotEmpty()) {
                        // Send to the requested node if it is connected, otherwise to every connected wear
                        if (nodeId != null && nodes.contains(nodeId)) {
                            val sendMessageTask = Wearable.getMessageClient(appContext)
                                .sendMessage(nodeId, path, serialized)
                            Tasks.await(sendMessageTask)
                        } else {
                            // Example: with nodes {A, B} connected and nodeId "C", A and B each
                            // get the message, one after the other.
                            for (node in nodes) {
                                val sendMessageTask = Wearable.getMessageClient(appContext)
                                    .sendMessage(node, path, serialized)
                                Tasks.await(sendMessageTask)
                            }
                        }
                    }
                } catch (ex: Exception) {
                    // Delivery failures are ignored
                }
            }
        }
    }

    suspend fun fetchConnectedNodes(): List<Node>? {
        return withContext(Dispatchers.IO) {
            try {
                val nodesResponse =
                    Wearable.getNodeClient(appContext).connectedNodes
                // Any exception, including interruption while waiting, becomes null instead of
                // propagating to the caller.
                Tasks.await(nodesResponse)
            } catch (e: Exception) {
                null
            }
        }
    }
}
