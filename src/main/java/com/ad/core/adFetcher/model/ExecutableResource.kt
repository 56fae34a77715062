/*
 * Holds framework, type and body text; only the body is non-nullable, and it defaults to empty.
 */
package com.ad.core.adFetcher.model

data class ExecutableResource @JvmOverloads constructor(
    var apiFramework: String? = null,
    var type: String? = null,
    var value: String = "",

    override var xmlString: String? = null
) : VastDataClassInterface
