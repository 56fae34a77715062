/*
 * Same fields as BlockedAdCategories, but value comes first, so positional constructor order
 * differs.
 */
package com.ad.core.adFetcher.model

data class Category @JvmOverloads constructor (
    var value: String? = null,
    var authority: String? = null,
    override var xmlString: String? = null
): VastDataClassInterface
