package com.obleno.core.analytics.internal.model.response

import com.squareup.moshi.Json

/** Pinpoint's reply to a PutEvents request: per endpoint, the endpoint's and each event's result. */
data class PinpointResults(@Json(name = "Results") val results: Map<String, PinpointItemResponse>? = null)

data class PinpointItemResponse(
    @Json(name = "EndpointItemResponse") val endpointItemResponse: PinpointMessageResponse? = null,
    @Json(name = "EventsItemResponse") val eventsItemResponse: Map<String, PinpointMessageResponse>? = null
)

data class PinpointMessageResponse(@Json(name = "Message") val message: String? = null, @Json(name = "StatusCode") val statusCode: Int? = null)
