package com.ad.core.adFetcher.model

import java.math.BigDecimal

/**
 * Specifies a price associated with the ad.
 *
 * @param value the price of the impression, equal to the model and currency attributes of the object.
 * @param model the pricing model of the object. Can be CPM, CPC, CPE, CPV, etc.
 * @param currency the currency of the object in ISO 4217 format.
 */
data class Pricing(
    var value: BigDecimal? = null,
    var model: String? = null,
    var currency: String? = null,
    override var xmlString: String? = null
) : VastDataClassInterface
