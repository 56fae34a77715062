/*
 * Stand-in for the servers the app talks to and that cannot be had here: the station API with its live
 * stream (ICY metadata). One local HTTP server (okhttp's MockWebServer does the HTTP) that serves the data
 * files under stubs/data, answers by what is asked, 404s unknown paths and records every request it receives.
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
    /** One line per request received: method, path and the headers that matter. */
    val recorded = CopyOnWriteArrayList<String>()
    private val server = MockWebServer()

    /** Base URL of the station API, for the `gruvr.api.baseUrl` setting. */
    val stationApiUrl get() = "http://localhost:${server.port}/v3/"

    fun start(): StubServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                recorded += "${request.method} ${request.path}" +
                    (request.getHeader("Icy-MetaData")?.let { " Icy-MetaData: $it" } ?: "")
                return answer(request) ?: MockResponse().setResponseCode(404)
            }
        }
        server.start()
        return this
    }

    fun shutdown() = server.shutdown()

    private fun answer(request: RecordedRequest): MockResponse? {
        val base = "http://${request.getHeader("Host")}/"
        val path = request.requestUrl?.encodedPath ?: return null
        val station = Regex("/v3/stations/([a-z0-9]+)/(config|now_playing|on_demand)").matchEntire(path)
        if (station != null) {
            val (key, feed) = station.destructured
            return file("station/$key/$feed.json")?.let { json(it.readText().replace("{base}", base)) }
        }
        val live = Regex("/v3/stations/([a-z0-9]+)/live(\\.m3u)?").matchEntire(path)
        if (live != null) {
            val (key, m3u) = live.destructured
            val nowPlaying = file("station/$key/now_playing.json") ?: return null
            if (m3u.isNotEmpty()) return MockResponse().setBody("${base}v3/stations/$key/live\n")
            val track = JSONObject(nowPlaying.readText()).getJSONObject("now_playing")
            val audio = file("media/tone.wav")!!.readBytes()
            if (request.getHeader("Icy-MetaData") != "1") return audioResponse(audio)
            return icyStream(audio, "${track.getString("artist")} - ${track.getString("title")}")
        }
        if (path.startsWith("/media/")) {
            return file(path.removePrefix("/"))?.let { audioResponse(it.readBytes()) }
        }
        return null
    }

    private fun file(name: String) = File(dataDir, name).takeIf { it.isFile && !name.contains("..") }

    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    companion object {
        private const val ICY_METAINT = 8192

        fun audioResponse(audio: ByteArray): MockResponse =
            MockResponse().setHeader("Content-Type", "audio/wav").setBody(Buffer().write(audio))

        /** The audio with a `StreamTitle` block after every [metaint] bytes, as a stream that carries ICY metadata. */
        fun icyStream(audio: ByteArray, title: String, metaint: Int = ICY_METAINT): MockResponse {
            val meta = "StreamTitle='$title';".toByteArray()
            val blocks = (meta.size + 15) / 16
            val body = ByteArrayOutputStream()
            for (start in audio.indices step metaint) {
                body.write(audio, start, minOf(metaint, audio.size - start))
                if (start + metaint > audio.size) break
                body.write(blocks)
                body.write(meta.copyOf(blocks * 16))
            }
            return audioResponse(body.toByteArray()).setHeader("icy-metaint", metaint)
        }
    }
}
