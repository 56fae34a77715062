/*
 * Decodes a JSON string into PinpointResults with Moshi, returning null instead of throwing when
 * the JSON is malformed.
 */
package com.obleno.core.analytics.internal

import com.obleno.core.analytics.internal.model.response.PinpointResults
import com.squareup.moshi.Moshi
import java.io.IOException

internal class PinpointResultParser(val moshi: Moshi, val json: String?) {
    fun parse(): PinpointResults? {
        var result: PinpointResults? = null
        try {
            // Only IOException is caught here; other exceptions from the adapter reach the caller.
            result = moshi.adapter(PinpointResults::class.java).fromJson(json)
        } catch (e: IOException) {
            // Malformed JSON yields a null result
        }
        return result
    }
}
