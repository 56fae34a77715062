/*
 * Both value and id are nullable but default to empty strings, not null.
 */
package com.ad.core.adFetcher.model

data class IconClickTracking @JvmOverloads constructor(
    var value: String? = "",
    var id: String? = "",

    override var xmlString: String? = null
) : VastDataClassInterface
