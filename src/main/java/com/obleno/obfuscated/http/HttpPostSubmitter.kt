/*
 * Sends a POST through HttpClient with a timeout argument of 10000 and returns true when a
 * response object comes back. Any exception is logged under the MercurySimpleHttp tag and the
 * method returns false.
 */
package com.obleno.obfuscated.http

import com.obleno.obfuscated.logging.Logger
import com.obleno.obfuscated.utils.HttpClient

class HttpPostSubmitter {
    fun submitPost(url: String, headers: Map<String, String>, body: ByteArray): Boolean {
        var success = false
        try {
            val response = HttpClient.request(
                url,
                HttpClient.HttpMethod.POST,
                headers,
                body,
                10000
            )
            // Any non-null response counts as success; its status or body is not inspected here.
            if (response != null) {
                success = true
            }
        } catch (e: Exception) {
            Logger.error("MercurySimpleHttp", "unable to submit POST request", e)
        }
        return success
    }
}
