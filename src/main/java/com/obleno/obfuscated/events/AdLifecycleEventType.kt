package com.obleno.obfuscated.events

/** The ad lifecycle steps that the Mercury analytics records, named after the SDK's analytics event ids. */
enum class AdLifecycleEventType {
    REQUEST_ADS,
    AD_MANAGER_CREATED,
    NO_AD_MANAGER,
    REQUEST_ADS_ERROR,
    CANCEL_REQUEST_ADS,
    FIRE_IMPRESSION,
    TRIGGER_IMPRESSION,
    TRIGGER_VAST_EVENT,
    FIRE_TRACKING,
    FIRE_ERROR,
    FIRE_NO_AD,
    FIRE_CLICK_TRACKING,
    AD_VIDEO_VIEW_CLICK,
    AD_COMPANION_VIEW_CLICK,
    AD_MANAGER_ERROR,
    AD_COMPANION_VIEW_LOAD_AD_ERROR
}
