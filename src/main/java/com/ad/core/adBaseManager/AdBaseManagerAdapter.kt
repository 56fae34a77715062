/*
 * Lets a caller supply extra URLs for each kind of ad reporting: video and companion clicks,
 * impressions, tracking events, errors and no-ad responses. Every method returns an empty list by
 * default, so an implementation overrides only the cases it adds URLs for.
 */
package com.ad.core.adBaseManager

import com.ad.core.adFetcher.model.Tracking
import com.ad.core.macro.VASTErrorCode

interface AdBaseManagerAdapter {
    fun urlsForVideoClickTracking(adBaseManager: AdBaseManager, adData: AdData): List<String> {
        return emptyList()
    }

    fun urlsForCompanionClickTracking(adBaseManager: AdBaseManager, adData: AdData): List<String> {
        return emptyList()
    }

    fun urlsForImpression(adBaseManager: AdBaseManager, adData: AdData): List<String> {
        return emptyList()
    }

    /**
     * The event values come from the tracking mappings on AdEvent's state and position types.
     */
    fun urlsForTracking(event: Tracking.EventType, adBaseManager: AdBaseManager, adData: AdData): List<String> {
        return emptyList()
    }

    fun urlsForError(errorCode: VASTErrorCode, adBaseManager: AdBaseManager, adData: AdData) : List<String> {
        return emptyList()
    }

    fun urlsForNoAd(adBaseManager: AdBaseManager, noAdUrlString: String) : List<String> {
        return emptyList()
    }
}
