package com.ad.core.adFetcher.model

/**
 * Provides a creative or URI reference to a survey resource.
 * @param value is the survey url.
 * @param type is the file format for the survey if applicable.
 */
data class Survey(
    var value: String = "",
    var type: String? = null,
    override var xmlString: String? = null
) : VastDataClassInterface
