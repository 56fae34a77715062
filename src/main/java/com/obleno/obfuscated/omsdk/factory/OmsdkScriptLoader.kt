/*
 * Reads the raw resource named omsdk_v1 from the app's own package, decodes it as UTF-8 and closes
 * the stream. Any failure, including a missing resource, is rethrown as IllegalStateException.
 */
package com.obleno.obfuscated.omsdk.factory

import android.content.Context
import java.nio.charset.Charset

class OmsdkScriptLoader(private val context: Context) {

    fun loadScript(): String {
        val resources = context.resources
        try {
            resources.openRawResource(
                resources.getIdentifier("omsdk_v1", "raw", context.packageName)
            ).use { inputStream ->
                return String(inputStream.readBytes(), Charset.forName("UTF-8"))
            }
        } catch (exception: Exception) {
            throw IllegalStateException("Could not load OMSDK JS", exception)
        }
    }
}
