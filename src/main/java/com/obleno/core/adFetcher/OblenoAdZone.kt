package com.obleno.core.adFetcher

/** A zone of the ad server, the placement that an ad is requested for. */
data class OblenoAdZone(val zoneId: String)
