/*
 * Pairs an obstructing view with its purpose and an optional reason, both mutable.
 */
package com.ad.core.video

import android.view.View

data class AdVideoFriendlyObstruction(
    val view: View,
    var purpose: AdVideoFriendlyObstructionPurpose,
    var detailedReason: String? = null
)
