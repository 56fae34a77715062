/*
 * Sends GET requests for URLs, optionally after filling in macros, and retries some failures with
 * exponential backoff on the main thread. UrlRequestCallback handles the first response. On a
 * retryable failure it parks a RetryTask in pendingTasks, and each run of that task resends the
 * same HttpRequest. The task finishes on any non-retryable result or once attempt reaches 10. It
 * then removes itself under lock and reports to the callback. cancelAll cancels every parked
 * request, drops its queued run and empties the map.
 */
package com.ad.core.macro

import android.os.Handler
import android.os.Looper
import com.ad.core.adBaseManager.AdBaseManager
import com.ad.core.utils.phone.HttpRequest
import com.ad.core.utils.phone.ResultIO
import com.ad.core.utils.phone.SDKError
import com.obleno.obfuscated.macro.MacroUrlBuilder
import com.obleno.obfuscated.utils.HttpClient
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.pow

object UrlRetryManager {
    val instance: UrlRetryManager get() = this
    /**
     * Every access shown in this object and UrlRequestCallback happens inside lock.withLock.
     */
    val pendingTasks: MutableMap<HttpRequest, RetryTask> = mutableMapOf()
    internal val lock = ReentrantLock()
    internal val mainHandler = Handler(Looper.getMainLooper())

    class RetryTask(
        val httpRequest: HttpRequest,
        var attempt: Int,
        val callback: ((Boolean, String) -> Unit)?
    ) : Runnable {
        override fun run() {
            val completionHandler: (HttpRequest, ResultIO<*, *>) -> Unit = { request, resultIO ->
                if (isRetryableError(resultIO) && attempt < 10) {
                    // If attempt 3 fails retryably, it becomes 4 and the next send waits 1000 *
                    // 2^4 = 16000 ms. A retryable failure at attempt 10 is reported instead of
                    // retried.
                    attempt++
                    // Exponential backoff before the next attempt
                    val delayMillis = (1000 * 2.0.pow(attempt.toDouble())).toLong()
                    // Reposting the same task keeps the pendingTasks entry valid, so cancelAll can
                    // still remove it.
                    mainHandler.postDelayed(this, delayMillis)
                } else {
                    // The request passed here is the one this task resent, which is the key stored
                    // when the task was parked.
                    lock.withLock { pendingTasks.remove(request) }
                    callback?.invoke(resultIO is ResultIO.Success, httpRequest.urlString)
                }
            }

            httpRequest.send(completionHandler)
        }
    }

    // Only unknown host, timeout and interrupted request failures are retried
    internal fun isRetryableError(result: ResultIO<*, *>): Boolean {
        return when (result) {
            is ResultIO.Failure -> {
                val err = result.failure
                err is SDKError && (
                        err.sdkErrorCode == SDKError.SDKErrorCode.UNKNOWN_HOST ||
                                err.sdkErrorCode == SDKError.SDKErrorCode.REQUEST_TIMEOUT ||
                                err.sdkErrorCode == SDKError.SDKErrorCode.REQUEST_INTERRUPTED
                        )
            }
            else -> false
        }
    }

    fun requestWithManager(
        urlString: String,
        manager: AdBaseManager?,
        macroContext: MacroContext?,
        callback: ((Boolean, String) -> Unit)?
    ) {
        // Only the two AdPlaybackManager types supply a macro context. Any other manager, or null,
        // yields null.
        val resolvedMacros: MacroContext? = when (manager) {
            is com.obleno.obfuscated.manager.AdPlaybackManager -> manager.buildMacroContext()
            is com.obleno.obfuscated.playback.AdPlaybackManager -> manager.buildMacroContext()
            else -> null
        }

        // Merging happens only when both contexts exist. The caller's macroContext is passed as
        // the overrides.
        macroContext?.let { overrides -> resolvedMacros?.merge(overrides) }

        // With no manager context, the caller's macroContext is used unchanged. It may also be
        // null.
        requestWithMacros(urlString, resolvedMacros ?: macroContext, callback)
    }

    fun requestWithMacros(
        urlString: String,
        macroContext: MacroContext?,
        callback: ((Boolean, String) -> Unit)?
    ) {
        // Macros in urlString are expanded before the request is built, so retries resend the
        // expanded URL.
        val finalUrl = MacroUrlBuilder.build(urlString, macroContext)
        requestUrl(finalUrl, callback)
    }

    fun requestUrl(urlString: String, callback: ((Boolean, String) -> Unit)?) {
        val request = HttpRequest(urlString, HttpClient.HttpMethod.GET, null, null, null)

        request.send(UrlRequestCallback(callback, urlString))
    }

    fun cancelAll() {
        lock.withLock {
            // Requests are cancelled before their queued runs are removed. The map is cleared only
            // after both steps, inside the same lock.
            pendingTasks.keys.forEach { it.cancel() }
            pendingTasks.values.forEach { mainHandler.removeCallbacks(it) }
            pendingTasks.clear()
        }
    }
}
