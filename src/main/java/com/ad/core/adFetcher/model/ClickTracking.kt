/*
 * Here value precedes id, unlike ClickThrough, so positional arguments swap meaning.
 */
package com.ad.core.adFetcher.model

data class ClickTracking @JvmOverloads constructor (
    var value: String? = null,
    var id: String? = null,
    override var xmlString: String? = null
): VastDataClassInterface
