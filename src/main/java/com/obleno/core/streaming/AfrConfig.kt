package com.obleno.core.streaming

import com.obleno.core.adFetcher.OblenoAdRequest

/** Where the ads of a stream's ad breaks are requested: the ad server's AFR endpoint for a zone. */
data class AfrConfig(
    val httpProtocol: OblenoAdRequest.HttpProtocol,
    val server: String,
    val template: String,
    val zoneId: String
)
