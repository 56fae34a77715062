package com.elvoria.gruvr.v11.example

import android.support.v4.media.session.PlaybackStateCompat
import androidx.test.core.app.ApplicationProvider
import com.elvoria.gruvr.v11.MainApplication
import com.elvoria.gruvr.v11.stubs.StubServer
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.soloader.SoLoader
import java.io.File
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.OkHttpClient
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The program's start (README): starts the app under Robolectric with the stubs/ server standing in for the
 * outside servers, connects to the Android Auto service as a car would, drives the Obleno module as the
 * JavaScript side would, and prints what comes back and what the server received.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class], instrumentedPackages = ["com.facebook.react.bridge"])
class StartExample {
    private val okHttpLog = Logger.getLogger(OkHttpClient::class.java.name)

    @Test
    fun run() {
        val stubs = StubServer(File(System.getProperty("stubs.dir", "../stubs/data"))).start()
        System.setProperty("gruvr.api.baseUrl", stubs.stationApiUrl)
        System.setProperty("obleno.zc.baseUrl", stubs.baseUrl)
        System.setProperty("obleno.pinpoint.baseUrl", stubs.baseUrl)
        SoLoader.setInTestMode()
        // the station API client logs every body at INFO level: keep the example's output to what it prints
        okHttpLog.level = Level.WARNING
        val app = ApplicationProvider.getApplicationContext<MainApplication>()
        prepareHost(app)
        println("Started ${app.javaClass.name}; stubs/ server at ${stubs.baseUrl}")

        val car = Car(app)
        val root = car.connect()
        println("\n== Android Auto: browse ==")
        fun show(parentId: String, depth: Int) {
            car.browse(parentId)?.forEach { item ->
                println("${"  ".repeat(depth)}${item.mediaId}  \"${item.description.title}\"  flags=${item.flags}")
                if (item.isBrowsable) show(item.mediaId!!, depth + 1)
            }
        }
        show(root, 0)

        println("\n== Android Auto: play //__NOWPLAYING__/__STATION__ ==")
        val station = "//__NOWPLAYING__/__STATION__"
        car.playFromMediaId(station)
        waitFor { car.service.player.playbackState != com.google.android.exoplayer2.Player.STATE_IDLE }
        println("session playback states: ${car.states.map { it.state }}")
        val item = { car.service.apiSource.first { it.description.mediaId == station }.description }
        println("from the now-playing feed: \"${item().title}\" / \"${item().subtitle}\"")
        val feedSubtitle = item().subtitle
        waitFor { item().subtitle != feedSubtitle }
        println("from the stream's ICY metadata: \"${item().title}\" / \"${item().subtitle}\"")

        println("\n== Android Auto: play from search ==")
        car.playFromSearch("jazz")
        waitFor { car.states.any { it.errorCode == PlaybackStateCompat.ERROR_CODE_NOT_SUPPORTED } }
        println("session error: ${car.states.first { it.errorCode == PlaybackStateCompat.ERROR_CODE_NOT_SUPPORTED }.errorMessage}")
        car.service.onDestroy()

        println("\n== React Native: the Obleno module ==")
        val js = JsSide(app)
        println("module: ${js.module.name}")
        val server = stubs.baseUrl.removePrefix("http://")
        println("initialize -> " + js.call {
            initialize(JavaOnlyMap.of("server", server, "zones", JavaOnlyMap.of("preroll", "preroll", "adbreak", "adbreak")), it)
        })
        js.call { requestOblenoPrerollAd() }
        waitFor { js.events.any { it.contains("preroll") } }
        val stream = "${stubs.baseUrl}/streams/radio"
        println("decorateURL -> " + js.call { decorateURL(stream, it) })
        js.call { play(stream) }
        js.call { stop() }
        println("playerMetadata -> " + js.call { playerMetadata("k", "v", it) })
        js.call { initialize(JavaOnlyMap.of("server", server, "zones", JavaOnlyMap.of("preroll", "no-such-zone")), it) }
        js.call { requestOblenoPrerollAd() }
        waitFor { js.events.any { it.contains("no preroll ad flighted") } }
        waitFor(20) { stubs.recorded.any { it.startsWith("POST /v1/apps/") } }
        println("events emitted to JavaScript:")
        js.events.forEach { println("  $it") }
        js.call { onDestroy() }
        // the SDK's cleanup has its analytics connectors send what they hold
        waitFor(20) { stubs.recorded.any { it.startsWith("POST /mercury") } }

        println("\n== stubs/ server received ==")
        stubs.recorded.forEach { println(it) }
        stubs.shutdown()
    }
}
