package com.obleno.obfuscated.profile

import com.ad.core.utils.phone.HttpRequest
import com.ad.core.utils.phone.ResultIO
import com.ad.core.utils.phone.SDKError
import com.obleno.obfuscated.events.EventLogger

internal class SendResultHandler(private val trackingPoster: TrackingPoster) : (HttpRequest, ResultIO<Pair<String, Map<String, List<String>>>, Error>) -> Unit {
    override fun invoke(httpRequest: HttpRequest, resultIO: ResultIO<Pair<String, Map<String, List<String>>>, Error>) {
        if (resultIO is ResultIO.Success) {
            EventLogger.UploadReporter.reportOk("tracking")
            trackingPoster.sendLocationAction.completionBlock(true)
        } else {
            EventLogger.UploadReporter.reportError((resultIO.failure as? SDKError)?.sdkErrorCode, "tracking")
            trackingPoster.sendLocationAction.completionBlock(false)
        }
    }
}
