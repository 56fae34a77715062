package com.obleno.obfuscated.fetcher

import com.ad.core.macro.MacroContext
import com.ad.core.utils.phone.ResultIO

/** Fetches VAST documents and sends tracking pixels for an ad request. */
internal interface AdFetcherManager {
    fun fetch(url: String, timeout: Double, completion: (ResultIO<Pair<String, Map<String, List<String>>>, Error>) -> Unit)

    fun sendTracking(url: String, macroContext: MacroContext?, completion: ((Boolean, String) -> Unit)?)

    fun cancel()
}
