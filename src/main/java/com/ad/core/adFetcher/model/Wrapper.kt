/*
 * Holds one wrapper ad's fields: its ad tag URI plus nullable tracking, verification, creative,
 * extension and blocked-category lists, with the raw XML text exposed through the shared interface
 * property.
 */
package com.ad.core.adFetcher.model

data class Wrapper @JvmOverloads constructor(
    var adSystem: AdSystem? = null,
    var pricing: Pricing? = null,
    var viewableImpression: ViewableImpression? = null,
    var vastAdTagUri: String = "",
    var impressions: List<Impression>? = null,
    var errors: List<String>? = null,
    var adVerifications: List<Verification>? = null,
    var creatives: List<Creative>? = null,
    var extensions: List<VastExtension>? = null,
    var blockedAdCategories: List<BlockedAdCategories>? = null,
    var followAdditionalWrappers: Boolean? = true,
    var allowMultipleAds: Boolean? = false,
    var fallbackOnNoAd: Boolean? = null,
    override var xmlString: String? = null
) : VastDataClassInterface
