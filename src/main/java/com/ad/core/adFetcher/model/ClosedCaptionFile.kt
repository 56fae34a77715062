/*
 * Describes a caption file by value, type and language; any omitted field stays null.
 */
package com.ad.core.adFetcher.model

data class ClosedCaptionFile @JvmOverloads constructor (
    var value: String? = null,
    var type: String? = null,
    var language: String? = null,
    override var xmlString: String? = null
): VastDataClassInterface
