/*
 * Mutable settings supplied to AdRuntime: break position, ad type and content player.
 */
package com.ad.core

import com.ad.core.adBaseManager.AdPlayer
import com.ad.core.adFetcher.model.Ad
import com.ad.core.macro.BreakPosition

interface IntegratorContext {
    var breakPosition: BreakPosition
    var adType: Ad.AdType
    var contentPlayer: AdPlayer
}
