/*
 * Receives an ad manager's events and errors; an error may arrive with no ad.
 */
package com.ad.core.adBaseManager

/**
 * Base Ad listener
 */
interface AdBaseManagerListener {
    fun onEventReceived(adBaseManager: AdBaseManager, event: AdEvent)

    fun onEventErrorReceived(adBaseManager: AdBaseManager, ad: AdData?, error: Error)
}
