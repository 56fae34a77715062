package com.elvoria.gruvr.v11.auto

import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.session.PlaybackStateCompat
import androidx.test.core.app.ApplicationProvider
import com.elvoria.gruvr.v11.example.Car
import com.elvoria.gruvr.v11.example.waitFor
import com.elvoria.gruvr.v11.stubs.StubServer
import com.facebook.soloader.SoLoader
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MusicServiceTest {
    private val api = StationApi
    private lateinit var car: Car

    @Before
    fun connect() {
        SoLoader.setInTestMode()
        car = Car(ApplicationProvider.getApplicationContext())
    }

    @After
    fun destroy() {
        car.service.onDestroy()
        api.failing.clear()
    }

    private fun List<MediaItem>.summary() = map { "${it.mediaId} ${it.description.title} ${it.flags}" }

    @Test
    fun browserGetsRootAndCatalogue() {
        val root = car.connect()

        assertEquals(listOf("//__NOWPLAYING__ Now Playing 1", "//__ONDEMAND__ On Demand 1"), car.browse(root)!!.summary())
        assertEquals(listOf("//__NOWPLAYING__/__STATION__ Tune 2"), car.browse("//__NOWPLAYING__")!!.summary())
        assertEquals(listOf("//__ONDEMAND__/shows Shows 1", "//__ONDEMAND__/news News 2"), car.browse("//__ONDEMAND__")!!.summary())
        assertEquals(listOf("//__ONDEMAND__/shows/ep1 Episode 1 2"), car.browse("//__ONDEMAND__/shows")!!.summary())
        assertEquals(emptyList<String>(), car.browse("//__ONDEMAND__/unknown")!!.summary())
    }

    @Test
    fun failedCatalogueAnswersBrowserWithError() {
        api.failing += "stations/kkyx/on_demand"
        car = Car(ApplicationProvider.getApplicationContext())

        assertNull(car.browse(car.connect()))
    }

    @Test
    fun playFromMediaIdPlaysTheStreamAndFollowsItsIcyTitle() {
        api.live = { request ->
            val audio = File("../stubs/data/media/tone.wav").readBytes()
            if (request.getHeader("Icy-MetaData") == "1") StubServer.icyStream(audio, listOf("StreamTitle='Singer - Encore';"), 4096)
            else StubServer.audioResponse(audio)
        }
        car.connect()
        api.requests.clear()

        car.playFromMediaId("//__NOWPLAYING__/__STATION__")

        waitFor { api.requests.any { it.path == "/v3/live" } }
        assertEquals("1", api.requests.first { it.path == "/v3/live" }.getHeader("Icy-MetaData"))
        assertEquals(api.url("live"), car.service.player.currentMediaItem!!.playbackProperties!!.uri.toString().trim())
        val station = { car.service.apiSource.first { it.description.mediaId == "//__NOWPLAYING__/__STATION__" }.description }
        waitFor { station().title == "Encore" }
        assertEquals("Singer", station().subtitle)
    }

    @Test
    fun playFromSearchIsNotSupported() {
        car.connect()

        car.playFromSearch("jazz")

        waitFor { car.states.any { it.errorCode == PlaybackStateCompat.ERROR_CODE_NOT_SUPPORTED } }
    }
}
