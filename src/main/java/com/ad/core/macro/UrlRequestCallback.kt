/*
 * Handles the first response to a URL request. A retryable failure stores a RetryTask for the
 * request under UrlRetryManager's lock and posts it to the main thread. Any other result goes
 * straight to the callback as a success flag plus the URL.
 */
package com.ad.core.macro

import com.ad.core.utils.phone.HttpRequest
import com.ad.core.utils.phone.ResultIO
import kotlin.concurrent.withLock
import kotlin.math.pow

internal class UrlRequestCallback(
    private val callback: ((Boolean, String) -> Unit)?,
    private val url: String
) : Function2<HttpRequest, ResultIO<*, *>, Unit> {

    override fun invoke(request: HttpRequest, resultIO: ResultIO<*, *>) {
        if (UrlRetryManager.isRetryableError(resultIO)) {
            val task = UrlRetryManager.RetryTask(
                httpRequest = request,
                attempt = 1,
                callback = callback
            )
            UrlRetryManager.lock.withLock {
                // The entry is keyed by the request object, so the task can later remove itself
                // and cancelAll can find and cancel it.
                UrlRetryManager.pendingTasks[request] = task
            }
            // Schedule the first retry attempt
            val initialDelay = 1000.0 * 2.0.pow(task.attempt.toDouble())
            val delayMillis = initialDelay.toLong()
            UrlRetryManager.mainHandler.postDelayed(task, delayMillis)
        } else {
            callback?.invoke(resultIO is ResultIO.Success, url)
        }
    }
}
