package com.ad.core.adFetcher

import android.net.Uri
import com.ad.core.analytics.AnalyticsLifecycle

/**
 * A request for ads, fetched by [AdRequestConnection].
 */
abstract class AdRequest {
    abstract val uri: Uri?

    internal val analyticsLifecycle: AnalyticsLifecycle = AnalyticsLifecycle(null)
}
