package com.ad.core.streaming

import com.ad.core.adBaseManager.internal.AdDataImpl
import com.obleno.core.streaming.OblenoAdStreamManager

/** What [AdResponseHandler] needs to add an ad-break ad to its stream manager's break. */
internal class CallbackParams(
    val adId: String?,
    val owner: OblenoAdStreamManager,
    /** Uptime of the request, in milliseconds. */
    val time: Long?,
    /** The ad's duration, in seconds. */
    val duration: Double?,
    /** The ad added when the response holds none. */
    val fallbackAd: AdDataImpl
)
