/*
 * Holds a companion ad's creative resources, click and tracking data, size attributes and
 * rendering settings as one mutable model, with every property optional.
 */
package com.ad.core.adFetcher.model

import java.math.BigDecimal

data class CompanionVast @JvmOverloads constructor(
    var staticResources: List<StaticResource>? = null,
    var iFrameResources: List<String>? = null,
    var htmlResources: List<String>? = null,
    var adParameters: AdParameters? = null,
    var altText: String? = null,
    var companionClickThrough: String? = null,
    var companionClickTracking: List<ClickTracking>? = null,
    var trackingEvents: List<Tracking>? = null,
    var width: Int? = null,
    var height: Int? = null,
    var id: String? = null,
    var assetWidth: Int? = null,
    var assetHeight: Int? = null,
    var expandedWidth: Int? = null,
    var expandedHeight: Int? = null,
    var apiFramework: String? = null,
    var adSlotId: String? = null,
    var pxRatio: BigDecimal? = null,
    var renderingMode: String? = "default",
    override var xmlString: String? = null
) : VastDataClassInterface
