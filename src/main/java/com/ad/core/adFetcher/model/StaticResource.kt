package com.ad.core.adFetcher.model

/**
 * A static resource file of the ad.
 * @param value is the StaticResource URL.
 * @param creativeType is the type of the static resource ,MIME-Type.
 */
data class StaticResource(
    var value: String? = null,
    var creativeType: String? = null,
    override var xmlString: String? = null
) : VastDataClassInterface
