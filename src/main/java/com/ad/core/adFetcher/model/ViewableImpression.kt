/*
 * Groups strings into three lists by viewability state, with an optional id and XML string.
 */
package com.ad.core.adFetcher.model

/**
 * Each list defaults to a new empty list per instance, and its type forbids null, so readers need
 * no null check.
 */
data class ViewableImpression(
    var viewable: List<String> = mutableListOf(),
    var notViewable: List<String> = mutableListOf(),
    var viewUndetermined: List<String> = mutableListOf(),
    var viewableImpressionId: String? = null,
    override var xmlString: String? = null
) : VastDataClassInterface
