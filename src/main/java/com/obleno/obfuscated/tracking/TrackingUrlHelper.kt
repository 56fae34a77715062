package com.obleno.obfuscated.tracking

import android.net.Uri
import com.obleno.obfuscated.config.OblenoRuntime

/** The listener parameters of a stream URL. */
internal class TrackingUrlHelper {
    enum class TrackingParam(private val key: String) {
        LISTENER_ID("aw_0_req.listenerId"),
        LIMIT_AD_TRACKING("aw_0_req.lmt"),
        WATCH_OPPORTUNITY("aw_0_req.watchOpportunity"),
        TAP_TAP_CAPABILITY_WATCH("aw_0_req.tapTapCapabilityWatch"),
        GDPR_CONSENT("aw_0_req.gdprConsent"),
        CCPA_CONSENT("aw_0_req.ccpa"),
        PLAYER_ID("aw_0_req.playerId");

        fun key(): String = key
    }

    /** Appends the privacy values and the player id, then hands on the decorated URL. */
    fun appendRemainingParams(builder: Uri.Builder, limitAdTracking: Boolean, listenerId: String?, callback: (String) -> Unit) {
        builder.appendQueryParameter(TrackingParam.GDPR_CONSENT.key(), OblenoRuntime.gdprConsent.rawValue)
        builder.appendQueryParameter(TrackingParam.CCPA_CONSENT.key(), OblenoRuntime.ccpaConfig.stringValue())
        OblenoRuntime.playerId?.let { builder.appendQueryParameter(TrackingParam.PLAYER_ID.key(), it) }
        callback(builder.build().toString())
    }
}
