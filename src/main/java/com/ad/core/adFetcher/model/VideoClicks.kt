/*
 * Holds an optional click-through, a click-tracking list, a custom-click list and an XML string,
 * all nullable and mutable.
 */
package com.ad.core.adFetcher.model

data class VideoClicks @JvmOverloads constructor(
    var clickThrough: ClickThrough? = null,
    var clickTrackingList: List<ClickTracking>? = null,
    var customClicks: List<CustomClick>? = null,
    override var xmlString: String? = null
) : VastDataClassInterface
