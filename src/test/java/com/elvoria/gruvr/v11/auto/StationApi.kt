package com.elvoria.gruvr.v11.auto

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * One local station API for the whole test run: RetrofitBuilder reads its base URL once.
 * Paths in [failing] answer 404.
 */
object StationApi {
    val failing = mutableSetOf<String>()
    val requests = java.util.concurrent.CopyOnWriteArrayList<RecordedRequest>()
    var nowPlayingTitle = "Tune"
    var onDemand = ON_DEMAND
    /** Bytes of the live stream, given [RecordedRequest] with or without `Icy-MetaData: 1`. */
    var live: (RecordedRequest) -> MockResponse = { MockResponse().setBody("audio") }

    val server: MockWebServer = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                val path = request.path!!.substringAfter("/v3/")
                if (path in failing) return MockResponse().setResponseCode(404)
                return when (path) {
                    "stations/kkyx/config" -> json(CONFIG.replace("BASE", this@StationApi.url("")))
                    "stations/kkyx/now_playing" -> json(
                        """{"now_playing":{"artist":"Singer","title":"$nowPlayingTitle","id":"1","length":"180","seconds_left":60}}""")
                    "stations/kkyx/on_demand" -> json(onDemand)
                    "live.m3u" -> MockResponse().setBody(this@StationApi.url("live") + "\n")
                    "live" -> live(request)
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        start()
        System.setProperty("gruvr.api.baseUrl", "http://127.0.0.1:$port/v3/")
    }

    fun url(path: String) = "http://127.0.0.1:${server.port}/v3/$path"

    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    private const val CONFIG = """{"configs":{
        "gruvr":{"native":{"default_stream_url":{"android":"BASElive.m3u","android_v2":"","ios":""}}},
        "images":{"logos":{"gruvr":"http://art/logo.png","gruvr_app_icon":"http://art/icon.png"}},
        "custom_text":{"names":{"station":"KKYX Radio"}}}}"""

    const val ON_DEMAND = """{"streams":[
        {"id":"shows","icon":"http://art/shows.png","menu_name":"Shows","menu_subtitle":"Every day","np_name":"Host",
         "android_url":"http://media/shows","items":[
           {"guid":"ep1","title":"Episode 1","media_url":"http://media/ep1.mp3","menu_subtitle":"","authors":[{"email":"","link":"","name":"Anna"}]}]},
        {"id":"news","icon":"http://art/news.png","menu_name":"News","menu_subtitle":"Hourly","np_name":"Desk",
         "android_url":"http://media/news.mp3"}]}"""
}
