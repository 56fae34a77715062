/*
 * Gathers one inline ad's parsed parts, such as error strings, extensions, advertiser, pricing,
 * verifications, impressions and creatives, plus optional raw XML.
 */
package com.ad.core.adFetcher.model

/**
 * Java callers get overloaded constructors that drop trailing parameters. Impressions and
 * creatives start as empty lists, while the other collections start null.
 */
data class InLine @JvmOverloads constructor(
    var errors: MutableList<String>? = null,
    var extensions: MutableList<VastExtension>? = null,
    var description: String? = null,
    var categories: MutableList<Category>? = null,
    var advertiser: Advertiser? = null,
    var pricing: Pricing? = null,
    var expires: Int? = null,
    var survey: Survey? = null,
    var viewableImpression: ViewableImpression? = null,
    var adVerifications: MutableList<Verification>? = null,
    var adSystem: AdSystem? = null,
    var impressions: MutableList<Impression> = mutableListOf(),
    var creatives: MutableList<Creative> = mutableListOf(),
    var adTitle: String? = null,
    var adServingId: String? = null,
    override var xmlString: String? = null,
) : VastDataClassInterface
