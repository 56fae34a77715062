package com.obleno.streamingsample

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.ad.core.AdRuntime
import com.ad.core.AdServer
import com.ad.core.adBaseManager.AdPlayer
import com.ad.core.cache.CacheManager
import com.ad.core.wav
import com.elvoria.gruvr.v11.example.prepareHost
import com.elvoria.gruvr.v11.example.waitFor
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExternalAdPlayerTest {
    private val server = AdServer()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val calls = CopyOnWriteArrayList<String>()
    private val listener = object : AdPlayer.Listener {
        override fun onPause() { calls += "pause" }
        override fun onPlay() { calls += "play" }
        override fun onResume() { calls += "resume" }
        override fun onBuffering() {}
        override fun onBufferingFinished() {}
        override fun onLoading(index: Int?) { calls += "loading $index" }
        override fun onLoadingFinished(index: Int?) { calls += "loaded $index" }
        override fun onError(error: String) { calls += "error" }
        override fun onEnded() { calls += "ended" }
        override fun onTrackChanged(newTrackIndex: Int) { calls += "track $newTrackIndex" }
        override fun onSeekToTrackEnd(currentTrackIndex: Int) {}
    }

    @Before
    fun start() {
        AdRuntime.initialize(app)
        prepareHost(app)
        CacheManager.reinit()
    }

    @After
    fun stop() = server.shutdown()

    @Test
    fun enqueuedAssetIsCachedAndServedFromTheCache() {
        val audio = wav(1)
        server.responses["/media/c.wav"] = { MockResponse().setBody(Buffer().write(audio)) }
        val url = server.host("127.0.0.1") + "/media/c.wav"
        val completed = CopyOnWriteArrayList<String>()
        val cacheListener = object : CacheManager.Listener {
            override fun onDownloadStarted(assetUri: String) {}
            override fun onDownloadCompleted(assetUri: String) { completed += assetUri }
            override fun onDownloadFailed(assetUri: String, error: Error) {}
        }
        CacheManager.addGlobalListener(cacheListener)
        val player = ExternalAdPlayer(app)
        player.addListener(listener)

        player.enqueue(url, 0)
        waitFor(20) { completed.contains(url) }
        server.responses.clear()

        val source = CacheManager.getCacheDataSourceFactory(DefaultHttpDataSourceFactory("test")).createDataSource()
        source.open(DataSpec(Uri.parse(url)))
        val read = generateSequence { ByteArray(4096).let { buffer -> source.read(buffer, 0, buffer.size).takeIf { it > 0 }?.let { buffer.copyOf(it) } } }
            .fold(ByteArray(0)) { all, chunk -> all + chunk }
        source.close()
        assertArrayEquals(audio, read)

        player.play()
        waitFor(20) { calls.contains("ended") }
        assertEquals(listOf("loading 0", "loaded 0", "play", "ended"), calls.filter { it != "track 0" })
    }

    @Test
    fun cacheStartedAgainKeepsOneDownloadThreadAndACleanedUpPlayerStops() {
        repeat(3) { CacheManager.reinit() }
        waitFor { Thread.getAllStackTraces().keys.count { it.isAlive && it.name.contains("DownloadManager") } == 1 }

        val player = ExternalAdPlayer(app)
        val exoPlayer = ExternalAdPlayer::class.java.getDeclaredField("player").apply { isAccessible = true }.get(player) as SimpleExoPlayer
        val playback = exoPlayer.playbackLooper.thread
        player.cleanup()
        waitFor { !playback.isAlive }
    }

    @Test
    fun creativeWhoseFirstLoadIsCutOffPlaysOnTheRetry() {
        var served = 0
        server.responses["/media/r.wav"] = {
            if (served++ == 0) MockResponse().setBody(Buffer().write(wav(1))).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY) else MockResponse().setBody(Buffer().write(wav(1)))
        }
        val player = ExternalAdPlayer(app).apply { cacheAssetsHint = false }
        player.addListener(listener)
        player.enqueue(server.host("127.0.0.1") + "/media/r.wav", 0)
        player.play()

        waitFor(20) { calls.contains("ended") || calls.contains("error") }
        assertEquals(listOf("play", "ended"), calls.filter { it == "play" || it == "ended" || it == "error" })
    }

    @Test
    fun creativeThatFailsToLoadReportsTheError() {
        val player = ExternalAdPlayer(app).apply { cacheAssetsHint = false }
        player.addListener(listener)
        player.enqueue(server.host("127.0.0.1") + "/media/missing.wav", 0)
        player.play()

        waitFor(20) { calls.contains("error") }
        assertTrue(server.paths("/media/missing.wav").isNotEmpty())
    }
}
