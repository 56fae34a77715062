/*
 * Declares the contract for an ad manager: callers attach an adapter and a listener, then read its
 * ads and current time or skip.
 */
package com.ad.core.adBaseManager

import com.ad.core.analytics.AnalyticsCustomData

/**
 * Base interface representing basic Ad Manager functionality
 */
interface AdBaseManager {
    fun setAdapter(adapter: AdBaseManagerAdapter)

    fun setListener(listener: AdBaseManagerListener)

    val ads: List<AdData>

    fun skipAd()

    val currentTime: Double

    var analyticsCustomData: AnalyticsCustomData?
}
