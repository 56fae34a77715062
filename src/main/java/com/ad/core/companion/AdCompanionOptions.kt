/*
 * Holds mutable companion settings, an extra exposure time and a preferred resource type; toString
 * prints only the time.
 */
package com.ad.core.companion

class AdCompanionOptions(
    var extraExposureTime: Double = 0.0,
    var preferredResourceType: AdCompanionResourceType =
        AdCompanionResourceType.FIRST_RESOURCE_AVAILABLE
) {

    override fun toString(): String {
        return "AdCompanionOptions (extraExposureTime = $extraExposureTime)"
    }

}
