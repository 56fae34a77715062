package com.elvoria.gruvr.v11.example

import android.support.v4.media.session.PlaybackStateCompat
import androidx.test.core.app.ApplicationProvider
import com.elvoria.gruvr.v11.MainApplication
import com.elvoria.gruvr.v11.stubs.StubServer
import com.facebook.soloader.SoLoader
import java.io.File
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.OkHttpClient
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The program's start (README): starts the app under Robolectric with the stubs/ server standing in for the
 * station API, then connects to the Android Auto service as a car would, browses, plays, and prints what
 * comes back.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    private val okHttpLog = Logger.getLogger(OkHttpClient::class.java.name)

    @Test
    fun run() {
        val stubs = StubServer(File(System.getProperty("stubs.dir", "../stubs/data"))).start()
        System.setProperty("gruvr.api.baseUrl", stubs.stationApiUrl)
        SoLoader.setInTestMode()
        // the station API client logs every body at INFO level: keep the example's output to what it prints
        okHttpLog.level = Level.WARNING
        val app = ApplicationProvider.getApplicationContext<MainApplication>()
        println("Started ${app.javaClass.name}; stubs/ server at ${stubs.stationApiUrl}")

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
        println("\n== stubs/ server received ==")
        stubs.recorded.forEach { println(it) }
        stubs.shutdown()
    }
}
