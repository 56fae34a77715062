/*
 * Holds a click's text and optional id, with the text defaulting to empty rather than null.
 */
package com.ad.core.adFetcher.model

data class CustomClick @JvmOverloads constructor(
    var value: String = "",
    var id: String? = null,

    override var xmlString: String? = null
) : VastDataClassInterface
