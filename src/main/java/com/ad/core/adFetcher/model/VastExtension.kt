package com.ad.core.adFetcher.model

/**
 * Unlike the other fields, value defaults to an empty string instead of null.
 */
data class VastExtension(
    var type: String? = null,
    var value: String ="",
    var adVerifications: List<Verification>? = null,

    // --- all classes have to inherit this one
    override var xmlString: String? = null
,
) : VastDataClassInterface
