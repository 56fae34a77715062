package com.obleno.obfuscated.profile

import com.ad.core.utils.phone.HttpRequest
import com.ad.core.utils.phone.ResultIO
import com.ad.core.utils.phone.SDKError
import com.obleno.obfuscated.events.EventLogger

internal class SendResultHandler(private val parent: TrackingPostLambda) : (HttpRequest, ResultIO) -> Unit {
    override fun invoke(httpRequest: HttpRequest, resultIO: ResultIO) {
        if (resultIO is ResultIO.Success) {
            EventLogger.ErrorReporter.logSuccess("tracking")
            parent.requestParams.completionBlock(true)
        } else {
            val throwable = resultIO.failure
            var err: SDKError? = null
            if (throwable is SDKError) {
                err = throwable
            }
            EventLogger.ErrorReporter.logError(err?.sdkErrorCode, "tracking")
            parent.requestParams.completionBlock(false)
        }
    }
}
