package com.obleno.core.analytics.internal.model.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * A user on [an endpoint][Endpoint].
 * @property userId The ID of the user
 */
@JsonClass(generateAdapter = true)
data class EndpointUser(
    @Json(name = "UserId")
    val userId: String
)
