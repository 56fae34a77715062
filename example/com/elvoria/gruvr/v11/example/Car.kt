package com.elvoria.gruvr.v11.example

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.media.session.MediaSession
import android.os.Bundle
import android.os.Looper
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.media.MediaBrowserServiceCompat
import com.elvoria.gruvr.v11.auto.MusicService
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Does a car's part against the Android Auto service under Robolectric, which neither creates nor binds
 * services by itself: creates and binds the service, connects a media browser, browses and plays.
 */
class Car(private val app: Application) {
    val service: MusicService = Robolectric.buildService(MusicService::class.java).create().get()
    private val component = ComponentName(app, MusicService::class.java)
    lateinit var browser: MediaBrowserCompat
    /** The session's playback states, in the order the controller received them. */
    val states = CopyOnWriteArrayList<PlaybackStateCompat>()

    /** Connects as a media browser and answers the service's root id. */
    fun connect(): String {
        shadowOf(app).setComponentNameAndServiceForBindService(
            component, service.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)))
        browser = MediaBrowserCompat(app, component, MediaBrowserCompat.ConnectionCallback(), null)
        browser.connect()
        waitFor { browser.isConnected }
        controller.registerCallback(object : MediaControllerCompat.Callback() {
            override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
                state?.let { states += it }
            }
        })
        return browser.root
    }

    /** The children of [parentId], or null when the service answers with an error. */
    fun browse(parentId: String): List<MediaItem>? {
        var children: List<MediaItem>? = null
        var answered = false
        browser.subscribe(parentId, object : MediaBrowserCompat.SubscriptionCallback() {
            override fun onChildrenLoaded(parentId: String, items: List<MediaItem>) {
                children = items
                answered = true
            }

            override fun onError(parentId: String) {
                answered = true
            }
        })
        waitFor { answered }
        browser.unsubscribe(parentId)
        return children
    }

    val controller by lazy { MediaControllerCompat(app, browser.sessionToken) }

    // Robolectric's framework MediaController does not carry transport controls to the session,
    // so these call the session's callback binder as the system would.
    fun playFromMediaId(mediaId: String) = sessionCall("onPlayFromMediaId", mediaId)

    fun playFromSearch(query: String) = sessionCall("onPlayFromSearch", query)

    private fun sessionCall(name: String, argument: String) {
        val session = service.mediaSession.mediaSession as MediaSession
        val stub = MediaSession::class.java.getDeclaredField("mCbStub").apply { isAccessible = true }.get(session)
        stub.javaClass.getMethod(name, String::class.java, Int::class.java, Int::class.java,
            String::class.java, Bundle::class.java).invoke(stub, app.packageName, 0, 0, argument, Bundle())
        waitFor { true }
    }
}

/** Runs the main looper, advancing the clock, until [condition] holds; fails after [seconds]. */
fun waitFor(seconds: Long = 10, condition: () -> Boolean) {
    val end = System.nanoTime() + Duration.ofSeconds(seconds).toNanos()
    do {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (condition()) return
        Thread.sleep(10)
    } while (System.nanoTime() < end)
    throw AssertionError("timed out waiting")
}
