/*
 * Holds an icon's click-through value and click-tracking entries, plus optional raw XML.
 */
package com.ad.core.adFetcher.model

data class IconClicks @JvmOverloads constructor(
    var iconClickThrough: String? = null,
    var iconClickTrackingList: MutableList<IconClickTracking>? = null,
    override var xmlString: String? = null,
) : VastDataClassInterface
