package com.obleno.obfuscated.profile

import com.ad.core.utils.phone.HttpRequest
import com.ad.core.utils.phone.ResultIO
import com.ad.core.utils.phone.SDKError
import com.obleno.obfuscated.events.EventLogger

internal class SendResultHandler(private val parent: TrackingPostLambda) : (HttpRequest, ResultIO<Pair<String, Map<String, List<String>>>, Error>) -> Unit {
    override fun invoke(httpRequest: HttpRequest, resultIO: ResultIO<Pair<String, Map<String, List<String>>>, Error>) {
        if (resultIO is ResultIO.Success) {
            EventLogger.ErrorReporter.reportOk("tracking")
            parent.requestParams.completionBlock(true)
        } else {
            val throwable = resultIO.failure
            var err: SDKError? = null
            if (throwable is SDKError) {
                err = throwable
            }
            EventLogger.ErrorReporter.reportError(err?.sdkErrorCode, "tracking")
            parent.requestParams.completionBlock(false)
        }
    }
}
