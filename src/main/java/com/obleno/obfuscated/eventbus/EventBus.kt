/*
 * Routes named events between subscribers registered under unique names in one process-wide map.
 * publish walks the target list in order and calls each matching subscriber synchronously while
 * holding the map lock, so every callback has run before publish returns. Registration from other
 * threads waits until delivery ends.
 */
package com.obleno.obfuscated.eventbus

import java.util.LinkedHashMap

object EventBus {
    private val subscribers: LinkedHashMap<String, Subscriber> = LinkedHashMap()

    interface Subscriber {
        fun onEvent(senderName: String, event: String, payload: Map<String, Any>)
    }

    /**
     * Unknown target names are skipped, and a name listed twice is delivered twice.
     */
    fun publish(targetName: List<String>, senderName: String, event: String, payload: Map<String, Any>) {
        synchronized(this.subscribers) {
            for (s in targetName) {
                // "ALL" delivers the event to every subscriber, each one receiving its own name
                if (s == "ALL") {
                    for (entry in this.subscribers.entries) {
                        entry.value.onEvent(entry.key, event, payload)
                    }
                } else {
                    subscribers[s]?.let {
                        it.onEvent(senderName, event, payload)
                    }
                }
            }
        }
    }

    fun unsubscribe(name: String): Boolean {
        if (name == "ALL") {
            return false
        }
        var success = false
        synchronized(this.subscribers) {
            if (subscribers.remove(name) != null) {
                success = true
            }
        }
        return success
    }

    /**
     * Refuses the reserved "ALL" name and any name already taken, returning false and keeping the
     * existing receiver.
     */
    fun subscribe(name: String, receiver: Subscriber): Boolean {
        if (name == "ALL") {
            return false
        }
        synchronized(this.subscribers) {
            if (subscribers[name] != null) {
                return false
            }
            subscribers[name] = receiver
            return true
        }
    }
}
