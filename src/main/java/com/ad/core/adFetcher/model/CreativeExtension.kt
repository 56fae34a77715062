/*
 * Holds one extension's text value, optional type and attribute map, which defaults to an
 * insertion-ordered map.
 */
package com.ad.core.adFetcher.model

data class CreativeExtension @JvmOverloads constructor(
    var value: String = "",
    var type: String? = null,
    var attributes: Map<String, String> = LinkedHashMap(),
    override var xmlString: String? = null
) : VastDataClassInterface
