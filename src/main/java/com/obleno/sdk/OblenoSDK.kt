package com.obleno.sdk

import android.content.Context
import com.ad.core.AdRuntime

/**
 * The Obleno SDK's entry point.
 */
object OblenoSDK {

    /** Starts the SDK; does nothing when it has been started already. */
    fun initialize(context: Context) {
        if (AdRuntime.appContext != null) return
        AdRuntime.initialize2(context)
    }

    fun cleanup() {
        AdRuntime.cleanup()
    }
}
