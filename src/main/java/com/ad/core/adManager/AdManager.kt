/*
 * Declares playback controls and settings for an ad manager, extending the base manager contract.
 */
package com.ad.core.adManager

import com.ad.core.adBaseManager.AdBaseManager
import com.ad.core.adBaseManager.AdBaseManagerListener

interface AdManager: AdBaseManager {

    fun setListener(listener: AdManagerListener)
    fun prepare()
    fun play()
    override fun skipAd()
    fun pause()
    fun resume()
    fun reset()
    var adManagerSettings: AdManagerSettings
    /**
     * The base-listener overload does nothing unless an implementer overrides it.
     */
    override fun setListener(listener: AdBaseManagerListener) {}
}
