/*
 * Sends a capability request to one connected wearable, with no payload beyond the message path.
 */
package com.obleno.obfuscated.tracking

import android.content.Context
import com.obleno.obfuscated.wearable.WearMessenger
import com.google.android.gms.wearable.Node

// Asks the first connected wearable for its tap-tap capability
internal suspend fun fetchWatchCapability(context: Context, connectedWearables: Set<Node>?) {
    // Callers pass a non-empty set because first() throws on an empty one, while a null set skips
    // the send.
    val firstWearable = connectedWearables?.first()

    firstWearable?.let { node ->
        val wearMessenger = WearMessenger(context)
        wearMessenger.sendMessage("/get_watch-tap-tap_capability", node.id, null)
    }
}
