/*
 * Adds the listener id and ad-tracking parameters, then either finishes the URL immediately or
 * starts an asynchronous lookup for reachable watch_client nodes whose listeners finish it later.
 * The instance is handed to those listeners, which read its builder, helper and callback.
 */
package com.obleno.obfuscated.tracking

import android.net.Uri
import com.ad.core.AdRuntime
import com.google.android.gms.tasks.Task
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.CapabilityInfo
import com.google.android.gms.wearable.Wearable
import java.util.UUID

/**
 * Appends the listener id, ad tracking and watch opportunity parameters to the builder.
 */
internal class WatchCapabilityRequest(
    val helper: TrackingUrlHelper,
    val builder: Uri.Builder,
    val callback: (String) -> Unit
) : (String?, Boolean) -> Unit {
    override fun invoke(listenerId: String?, limitAdTracking: Boolean) {
        // When tracking is limited or no id is given, a random UUID is used as the listener id.
        builder.appendQueryParameter(TrackingUrlHelper.TrackingParam.LISTENER_ID.key(),
            if (!limitAdTracking && listenerId != null) listenerId else UUID.randomUUID().toString()
        )
        builder.appendQueryParameter(TrackingUrlHelper.TrackingParam.LIMIT_AD_TRACKING.key(), if (limitAdTracking) "1" else "0")


        // Without an app context no wearable lookup is possible, so the URL is finished straight
        // away.
        val context = AdRuntime.appContext?: return helper.appendRemainingParams(builder, limitAdTracking, listenerId, callback)

        val capabilityClient: CapabilityClient = Wearable.getCapabilityClient(context)
        val task: Task<CapabilityInfo> = capabilityClient.getCapability("watch_client", CapabilityClient.FILTER_REACHABLE)
        task.addOnCompleteListener(WatchCapabilityListener(context, this, limitAdTracking, listenerId))

        task.addOnCanceledListener(WatchCapabilityCancelListener(this, limitAdTracking, listenerId))
    }

}
