/*
 * Request model for an endpoint that maps address, user, demographic, location and channel type to
 * capitalized JSON keys; channel type defaults to "CUSTOM" when it is not passed.
 */
package com.obleno.core.analytics.internal.model.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Endpoint(

    @Json(name = "Address")
    val address: String?,

    @Json(name = "User")
    val user: EndpointUser?,

    @Json(name = "Demographic")
    val demographic: EndpointDemographic?,

    @Json(name = "ChannelType")
    val channelType: String = "CUSTOM",

    @Json(name = "Location")
    val location: EndpointLocation?

)
