/*
 * Looks up the advertising ID from Google Play services off the main thread. getAdvertisingId
 * suspends and returns only the ID, while fetchAdvertisingId reports the ID and the
 * limit-ad-tracking flag through a callback on the main thread.
 */
package com.ad.core

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object AdvertisingIdProvider {
    val instance: AdvertisingIdProvider get() = this
    suspend fun getAdvertisingId(): String? {
        // Falls back to AppContextHolder when AdRuntime has no context and returns null when
        // neither holds one.
        val context = AdRuntime.appContext ?: AppContextHolder.getAppContext() ?: return null
        return withContext(Dispatchers.IO) {
            try {
                val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                adInfo.id
            } catch (e: Exception) {
                null
            }
        }
    }
    fun fetchAdvertisingId(completionBlock: (String?, Boolean) -> Unit) {

        // The scope is created per call and the caller has no handle to cancel it; unlike
        // getAdvertisingId, there is no AppContextHolder fallback here.
        CoroutineScope(Dispatchers.IO).launch {
            val advertisingIdInfo = AdRuntime.appContext?.let { context ->
                try {
                    AdvertisingIdClient.getAdvertisingIdInfo(context)
                } catch (_: Exception) {
                    null
                }
            }

            // The results are delivered on the main thread.
            withContext(Dispatchers.Main) {
                // With no context or a failed lookup, the callback gets (null, true), treating
                // tracking as limited.
                completionBlock(advertisingIdInfo?.id, advertisingIdInfo?.isLimitAdTrackingEnabled ?: true)
            }
        }
    }
}
