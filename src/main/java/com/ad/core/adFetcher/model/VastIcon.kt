/*
 * Holds the fields of a VAST icon in a mutable data class whose properties are all nullable and
 * default to null, so an instance can start empty and be filled field by field.
 */
package com.ad.core.adFetcher.model

import java.math.BigDecimal

data class VastIcon @JvmOverloads constructor(
    var iconViewTrackingList: List<String>? = null,
    var staticResources: List<StaticResource>? = null,
    var iFrameResources: List<String>? = null,
    var htmlResources: List<String>? = null,
    var iconClicks: IconClicks? = null,
    var program: String? = null,
    var width: Int? = null,
    var height: Int? = null,
    var xPosition: String? = null,
    var yPosition: String? = null,
    var duration: Double? = null,
    var offset: String? = null,
    var apiFramework: String? = null,
    var pxratio: BigDecimal? = null,
    override var xmlString: String? = null
) : VastDataClassInterface
