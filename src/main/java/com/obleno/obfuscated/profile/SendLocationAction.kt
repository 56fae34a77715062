package com.obleno.obfuscated.profile

import android.location.Location
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class SendLocationAction(
    val url: String,
    val parent: LocationTracker,
    val location: Location,
    val completionBlock: (Boolean) -> Unit
) : (String?, Boolean) -> Unit {
    override fun invoke(maid: String?, limitAdTracking: Boolean) {
        val maxPrecisionDecimals = parent.generalConfig.location.maxPrecisionDecimals
        val dataFormatEnum = parent.trackingConfig.dataFormat
        val trackingPoster = TrackingPoster(this)
        CoroutineScope(Dispatchers.Main).launch {
            LocationPayloadSender(
                listenerId = maid,
                limitAdTracking = limitAdTracking,
                location = location,
                maxPrecisionDecimals = maxPrecisionDecimals,
                dataFormat = dataFormatEnum,
                callback = trackingPoster
            ).send()
        }
    }
}
