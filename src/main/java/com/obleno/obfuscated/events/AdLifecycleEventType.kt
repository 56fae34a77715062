package com.obleno.obfuscated.events

/** The ad lifecycle steps that the Mercury analytics records. */
enum class AdLifecycleEventType {
    REQUEST_ADS,
    AD_MANAGER_CREATED,
    NO_AD_MANAGER,
    REQUEST_ADS_ERROR,
    FIRE_IMPRESSION,
    TRIGGER_VAST_EVENT,
    FIRE_TRACKING,
    FIRE_ERROR
}
