/*
 * Groups companion entries with a required flag; a null companionList is not equal to an empty
 * one.
 */
package com.ad.core.adFetcher.model

data class CompanionAds @JvmOverloads constructor (
    var required: String? = null,
    var companionList: List<CompanionVast>? = null,
    override var xmlString: String? = null
): VastDataClassInterface
