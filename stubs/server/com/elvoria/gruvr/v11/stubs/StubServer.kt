/*
 * Stand-in for the servers the app talks to and that cannot be had here: the station API with its live stream
 * (ICY metadata) and artwork, the ad server (pre-roll VAST by zone, AFR for stream ad breaks, media, tracking pixels), the
 * SDK's ZC config server, and the analytics upload endpoints (Pinpoint, Mercury, data collector). One local HTTP
 * server (okhttp's MockWebServer does the HTTP) that serves the data files under stubs/data, answers by what is
 * asked, 404s unknown paths and records every request it receives.
 */
package com.elvoria.gruvr.v11.stubs

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject

class StubServer(private val dataDir: File) {
    /** One line per request received: method, path and query, and what matters of its headers and body. */
    val recorded = CopyOnWriteArrayList<String>()
    private val server = MockWebServer()

    /** Base URL of the station API, for the `gruvr.api.baseUrl` setting. */
    val stationApiUrl get() = "http://localhost:${server.port}/v3/"

    /** Base URL of the server as the ad server (the SDK takes `localhost` hosts only) and for the other settings. */
    val baseUrl get() = "http://localhost:${server.port}"

    fun start(): StubServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                recorded += "${request.method} ${request.path}" +
                    (request.getHeader("Icy-MetaData")?.let { " Icy-MetaData: $it" } ?: "") +
                    (request.getHeader("Authorization")?.let { " Authorization: ${it.substringBefore(',')}…" } ?: "") +
                    (if (request.bodySize > 0) " (${request.bodySize} bytes)" else "")
                return answer(request) ?: MockResponse().setResponseCode(404)
            }
        }
        server.start()
        return this
    }

    fun shutdown() = server.shutdown()

    private fun answer(request: RecordedRequest): MockResponse? {
        val url = request.requestUrl ?: return null
        val path = url.encodedPath
        // {base}: the server as the ad server and API host; {media}: as media and pixel host (a dotted host)
        fun text(name: String) = file(name)?.readText()
            ?.replace("{base}", "http://${request.getHeader("Host")}/")
            ?.replace("{media}", "http://127.0.0.1:${server.port}/")
        val station = Regex("/v3/stations/([a-z0-9]+)/(config|now_playing|on_demand)").matchEntire(path)
        val live = Regex("/v3/stations/([a-z0-9]+)/live(\\.m3u)?").matchEntire(path)
        return when {
            station != null -> station.destructured.let { (key, feed) -> text("station/$key/$feed.json")?.let(::json) }
            live != null -> {
                val (key, m3u) = live.destructured
                val nowPlaying = file("station/$key/now_playing.json") ?: return null
                if (m3u.isNotEmpty()) return MockResponse().setBody("${url.scheme}://${request.getHeader("Host")}/v3/stations/$key/live\n")
                val track = JSONObject(nowPlaying.readText()).getJSONObject("now_playing")
                stream(request, listOf("StreamTitle='${track.getString("artist")} - ${track.getString("title")}';"))
            }
            path.startsWith("/streams/") -> file("streams/${path.removePrefix("/streams/")}.icy")?.let { stream(request, it.readLines()) }
            path == "/www/delivery/vast.php" -> vast(url.queryParameter("zones")?.split(",")?.firstOrNull()?.let { text("ads/zone-$it.xml") })
            path == "/www/delivery/afr.php" -> vast(url.queryParameter("zoneid")?.let { text("ads/afr-$it.xml") })
            path.startsWith("/ads/") -> text(path.removePrefix("/"))?.let { MockResponse().setBody(it) }
            path.startsWith("/adsdk/") -> text("zc/${path.removePrefix("/adsdk/")}")?.let(::json)
            path.endsWith(".png") -> file(path.removePrefix("/"))?.let { MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(it.readBytes())) }
            path.startsWith("/media/") -> file(path.removePrefix("/"))?.let { audioResponse(it.readBytes()) }
            path.startsWith("/pixel/") -> MockResponse()
            request.method == "POST" && path.startsWith("/v1/apps/") -> json(putEventsResult(request.body.readUtf8()), 202)
            request.method == "POST" && (path.startsWith("/mercury") || path.startsWith("/collector/")) -> MockResponse()
            else -> null
        }
    }

    /** A zone without an ad file gets a VAST with no ad. */
    private fun vast(body: String?) = MockResponse().setHeader("Content-Type", "application/xml")
        .setBody(body ?: """<?xml version="1.0" encoding="UTF-8"?><VAST version="4.1"/>""")

    private fun stream(request: RecordedRequest, metadata: List<String>): MockResponse {
        val audio = file("media/tone.wav")!!.readBytes()
        return if (request.getHeader("Icy-MetaData") == "1") icyStream(audio, metadata) else audioResponse(audio)
    }

    /** Pinpoint's PutEvents answer: every event of every endpoint in the batch accepted. */
    private fun putEventsResult(body: String): String {
        val batch = JSONObject(body).getJSONObject("BatchItem")
        val results = JSONObject()
        for (endpointId in batch.keys()) {
            val events = JSONObject()
            for (eventId in batch.getJSONObject(endpointId).getJSONObject("Events").keys()) {
                events.put(eventId, JSONObject().put("Message", "Accepted").put("StatusCode", 202))
            }
            results.put(endpointId, JSONObject()
                .put("EndpointItemResponse", JSONObject().put("Message", "Accepted").put("StatusCode", 202))
                .put("EventsItemResponse", events))
        }
        return JSONObject().put("Results", results).toString()
    }

    private fun file(name: String) = File(dataDir, name).takeIf { it.isFile && !name.contains("..") }

    private fun json(body: String, code: Int = 200) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

    companion object {
        private const val ICY_METAINT = 8192

        fun audioResponse(audio: ByteArray): MockResponse =
            MockResponse().setHeader("Content-Type", "audio/wav").setBody(Buffer().write(audio))

        /**
         * The audio with an ICY metadata block after every [metaint] bytes, the [metadata] strings in turn
         * (e.g. `StreamTitle='Artist - Title';`), as a stream that carries ICY metadata.
         */
        fun icyStream(audio: ByteArray, metadata: List<String>, metaint: Int = ICY_METAINT): MockResponse {
            val body = ByteArrayOutputStream()
            for ((block, start) in (audio.indices step metaint).withIndex()) {
                body.write(audio, start, minOf(metaint, audio.size - start))
                if (start + metaint > audio.size) break
                val meta = metadata[block % metadata.size].toByteArray()
                val blocks = (meta.size + 15) / 16
                body.write(blocks)
                body.write(meta.copyOf(blocks * 16))
            }
            return audioResponse(body.toByteArray()).setHeader("icy-metaint", metaint)
        }
    }
}
