package com.elvoria.gruvr.v11.auto

import android.os.Looper
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ARTIST
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_MEDIA_ID
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_MEDIA_URI
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_TITLE
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ApiSourceTest {
    private val api = StationApi

    @After
    fun clear() {
        api.failing.clear()
        api.onDemand = StationApi.ON_DEMAND
    }

    @Test
    fun loadBuildsNowPlayingAndOnDemandItems() {
        val source = ApiSource(ApplicationProvider.getApplicationContext())
        runBlocking { source.load() }

        assertEquals(STATE_INITIALIZED, source.state)
        val byId = source.associateBy { it.getString(METADATA_KEY_MEDIA_ID) }
        assertEquals(listOf("//__NOWPLAYING__/__STATION__", "//__ONDEMAND__/shows", "//__ONDEMAND__/shows/ep1", "//__ONDEMAND__/news"),
            source.map { it.getString(METADATA_KEY_MEDIA_ID) })
        val station = byId.getValue("//__NOWPLAYING__/__STATION__")
        assertEquals("Tune", station.getString(METADATA_KEY_TITLE))
        assertEquals("Singer", station.getString(METADATA_KEY_ARTIST))
        assertEquals(api.url("live"), station.getString(METADATA_KEY_MEDIA_URI).trim())
        assertEquals("Shows", byId.getValue("//__ONDEMAND__/shows").getString(METADATA_KEY_DISPLAY_TITLE))
        assertEquals(MediaItem.FLAG_BROWSABLE.toLong(), byId.getValue("//__ONDEMAND__/shows").getLong(FLAGS))
        assertEquals(MediaItem.FLAG_PLAYABLE.toLong(), byId.getValue("//__ONDEMAND__/news").getLong(FLAGS))
        assertEquals("http://media/ep1.mp3", byId.getValue("//__ONDEMAND__/shows/ep1").getString(METADATA_KEY_MEDIA_URI))
        assertEquals("Anna", byId.getValue("//__ONDEMAND__/shows/ep1").getString(METADATA_KEY_ARTIST))
    }

    @Test
    fun showsWithoutItemsOrAuthorsLoadWithoutThem() {
        api.onDemand = """{"streams":[
            {"id":"empty","icon":"","menu_name":"Empty","menu_subtitle":"Soon","np_name":"Host","android_url":"http://media/empty","items":[]},
            {"id":"anon","icon":"","menu_name":"Anon","menu_subtitle":"Weekly","np_name":"Host","android_url":"http://media/anon","items":[
              {"guid":"ep9","title":"Episode 9","media_url":"http://media/ep9.mp3","menu_subtitle":"","authors":[]}]}]}"""
        val source = ApiSource(ApplicationProvider.getApplicationContext())
        runBlocking { source.load() }

        assertEquals(STATE_INITIALIZED, source.state)
        val byId = source.associateBy { it.getString(METADATA_KEY_MEDIA_ID) }
        assertEquals("Soon", byId.getValue("//__ONDEMAND__/empty").getString(METADATA_KEY_DISPLAY_SUBTITLE))
        assertEquals("Weekly", byId.getValue("//__ONDEMAND__/anon").getString(METADATA_KEY_DISPLAY_SUBTITLE))
        assertEquals(null, byId.getValue("//__ONDEMAND__/anon/ep9").getString(METADATA_KEY_ARTIST))
    }

    @Test
    fun failedFeedEndsInErrorAndAnswersWaitingCallers() {
        api.failing += "stations/kkyx/config"
        val source = ApiSource(ApplicationProvider.getApplicationContext())
        var answer: Boolean? = null
        assertFalse(source.whenReady { answer = it })

        runBlocking { source.load() }

        assertEquals(STATE_ERROR, source.state)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(false, answer)
        api.failing += "stations/kkyx/now_playing"
        assertEquals(null, runBlocking { source.reloadNowPlaying() })
    }

    companion object {
        const val FLAGS = "com.example.android.uamp.media.METADATA_KEY_UAMP_FLAGS"
    }
}
