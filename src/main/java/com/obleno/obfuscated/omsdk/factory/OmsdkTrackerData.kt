/*
 * Per-ad values handed to a tracker; only videoViewId can be reassigned later.
 */
package com.obleno.obfuscated.omsdk.factory

data class OmsdkTrackerData(
    val adId: String?,
    val skipDelaySeconds: Float,
    var videoViewId: Int?
)
