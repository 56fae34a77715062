/*
 * Performs one blocking HttpURLConnection exchange and returns the UTF-8 response body together
 * with the response headers. request sets headers, timeouts and method, then streams an optional
 * body and connects. It throws HttpStatusException for any status outside 200–299 and otherwise
 * reads the body. Its finally block closes both streams and disconnects whether the call returned
 * or threw. buildQuery builds a query string to append to a URL.
 */
package com.obleno.obfuscated.utils

import com.obleno.obfuscated.network.HttpStatusException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

object HttpClient {
    val instance: HttpClient get() = this
    fun request(
        urlString: String,
        httpMethod: HttpMethod,
        headerParams: Map<String, String>?,
        body: ByteArray?,
        timeout: Int?
    ): Pair<String?, Map<String, List<String>>>? {

        // A URL that does not open an HttpURLConnection yields null here, so the let block is
        // skipped and request returns null.
        val connection = (URL(urlString)).openConnection() as? HttpURLConnection
        var response: String? = null
        var result: Pair<String?, Map<String, List<String>>>? = null
        // the stream read; asking the connection for it again would send the request again on the JVM
        var inputStream: java.io.InputStream? = null

        try {
            connection?.let { c ->
                headerParams?.forEach {
                    c.setRequestProperty(it.key, it.value)
                }

                // One value, in milliseconds, bounds both connecting and each read; null leaves
                // the connection defaults.
                if (timeout != null) {
                    c.readTimeout = timeout
                    c.connectTimeout = timeout
                }

                c.requestMethod = httpMethod.value
                c.doInput = true

                body?.let {
                    c.doOutput = true
                    // Fixes the Content-Length to the body size before the output stream is
                    // opened, so exactly that many bytes must be written.
                    c.setFixedLengthStreamingMode(it.size)
                    c.outputStream?.write(it)
                }

                c.connect()

                if (c.responseCode < 200 || c.responseCode >= 300) {
                    throw HttpStatusException("HTTP error code is ${c.responseCode}", c.responseCode)
                }

                response = c.inputStream?.let { it ->
                    inputStream = it
                    val value = StringBuffer()
                    val reader = InputStreamReader(it, "UTF-8")
                    val buffer = CharArray(1024)
                    var readSize: Int?

                    while (true) {
                        readSize = reader.read(buffer)
                        if (readSize != -1) value.append(buffer, 0, readSize) else break
                    }

                    value.toString()
                }

                result = Pair(response, c.headerFields)
            }
        } finally {
            try {
                connection?.outputStream?.close()
            } catch (e: Exception) {
            }

            try {
                inputStream?.close()
            } catch (e: Exception) {
            }

            connection?.disconnect()
        }

        return result
    }

    /**
     * Joins entries as key=value pairs in map order: {a=1, b=2} first gives "&a=1&b=2", then
     * "?a=1&b=2". An empty map gives an empty string.
     */
    fun buildQuery(queryParams: Map<String, String>): String {
        var query = ""
        for (entry in queryParams.entries) {
            query = query + "&" + entry.key + "=" + entry.value
        }
        if (query.length > 1) {
            return "?" + query.substring(1)
        }
        return query
    }

    enum class HttpMethod(val value: String) {
        GET("GET"),
        POST("POST")
    }
}
