package com.ad.core.adFetcher.model

/**
 * Trackingverification specifies the URL to an independent third party javaScript or other
 * resource for tracking the viewability of an ad.
 *
 * @param event the event type.
 * @param value the Trackingverification.
 */
data class TrackingVerification(
    var event: String? = null,
    var value: String? = null,
    override var xmlString: String? = null
) : VastDataClassInterface
