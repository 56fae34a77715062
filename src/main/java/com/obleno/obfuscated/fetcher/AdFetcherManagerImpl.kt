package com.obleno.obfuscated.fetcher

import com.ad.core.macro.MacroContext
import com.ad.core.macro.UrlRetryManager
import com.ad.core.utils.phone.HttpRequest
import com.ad.core.utils.phone.ResultIO
import com.obleno.obfuscated.utils.HttpClient
import java.util.concurrent.CopyOnWriteArrayList

internal class AdFetcherManagerImpl : AdFetcherManager {
    private val requests = CopyOnWriteArrayList<HttpRequest>()

    // The completion runs on the main thread.
    override fun fetch(url: String, timeout: Double, completion: (ResultIO<Pair<String, Map<String, List<String>>>, Error>) -> Unit) {
        val request = HttpRequest(url, HttpClient.HttpMethod.GET, null, null, (timeout * 1000).toInt())
        requests += request
        request.send { finished, result ->
            requests.remove(finished)
            completion(result)
        }
    }

    override fun sendTracking(url: String, macroContext: MacroContext?, completion: ((Boolean, String) -> Unit)?) {
        UrlRetryManager.requestWithMacros(url, macroContext, completion)
    }

    // A cancelled request completes with REQUEST_CANCELED.
    override fun cancel() {
        requests.forEach { it.cancel() }
    }
}
