package com.obleno.obfuscated.events

/** Tells which analytics events are ad lifecycle events: those whose id names an [AdLifecycleEventType]. */
internal class EventTranslator {
    fun translate(analyticsEventId: String): AdLifecycleEventType? =
        AdLifecycleEventType.values().firstOrNull { it.name == analyticsEventId.uppercase().replace('-', '_') }
}
