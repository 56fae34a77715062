/*
 * Carries an id and value; data-class equality also compares xmlString.
 */
package com.ad.core.adFetcher.model

data class ClickThrough @JvmOverloads constructor (
    var id: String? = null,
    var value: String? = null,
    override var xmlString: String? = null
): VastDataClassInterface
