/*
 * A mutable JavaScript resource record whose value is never null and defaults to empty.
 */
package com.ad.core.adFetcher.model

data class JavaScriptResource @JvmOverloads constructor(
    var apiFramework: String? = null,
    var browserOptional: Boolean? = null,
    var value: String = "",
    override var xmlString: String? = null
) : VastDataClassInterface
