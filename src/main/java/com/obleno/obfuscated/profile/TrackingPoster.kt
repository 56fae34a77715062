package com.obleno.obfuscated.profile

import com.ad.core.utils.phone.HttpRequest
import com.ad.core.utils.phone.SDKError
import com.obleno.obfuscated.events.EventLogger
import com.obleno.obfuscated.utils.HttpClient

/** Posts a serialised location fix to `<baseURL>/tracking`. */
internal class TrackingPoster(val sendLocationAction: SendLocationAction) : (Boolean, Map<String, String>, ByteArray) -> Unit {
    override fun invoke(success: Boolean, headers: Map<String, String>, body: ByteArray) {
        if (success) {
            HttpRequest(sendLocationAction.url + "tracking", HttpClient.HttpMethod.POST, headers, body, 60000).send(SendResultHandler(this))
        } else {
            EventLogger.UploadReporter.reportError(SDKError.SDKErrorCode.BAD_DATA_AFTER_SERIALIZATION, "tracking")
            sendLocationAction.completionBlock(false)
        }
    }
}
