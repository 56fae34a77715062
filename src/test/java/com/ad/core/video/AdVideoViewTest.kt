package com.ad.core.video

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.SurfaceTexture
import android.net.Uri
import android.view.MotionEvent
import android.widget.LinearLayout
import androidx.test.core.app.ApplicationProvider
import com.ad.core.AdRuntime
import com.ad.core.AdServer
import com.ad.core.TestAdPlayer
import com.ad.core.adBaseManager.internal.AdDataImpl
import com.ad.core.adFetcher.model.Ad
import com.ad.core.adFetcher.model.ClickThrough
import com.ad.core.adFetcher.model.ClickTracking
import com.ad.core.adFetcher.model.Creative
import com.ad.core.adFetcher.model.InLine
import com.ad.core.adFetcher.model.Linear
import com.ad.core.adFetcher.model.MediaFile
import com.ad.core.adFetcher.model.MediaFiles
import com.ad.core.adFetcher.model.VideoClicks
import com.ad.core.multiprocess.ipc.ProcessIpcService
import com.ad.core.startSdk
import com.ad.core.video.ipc.AdVideoService
import com.elvoria.gruvr.v11.R
import com.elvoria.gruvr.v11.example.prepareHost
import com.elvoria.gruvr.v11.example.waitFor
import com.obleno.obfuscated.ad.ModuleListenerRegistry
import com.obleno.obfuscated.playback.AdPlaybackManager
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdVideoViewTest {
    private val server = AdServer()
    private val player = TestAdPlayer(emptyMap())
    private val seen = CopyOnWriteArrayList<String>()
    private lateinit var app: android.app.Application
    private lateinit var videoService: AdVideoService
    private lateinit var processService: ProcessIpcService
    private lateinit var views: List<AdVideoView>
    private lateinit var activity: ActivityController<Activity>
    private var override = false

    private val listener = object : AdVideoView.Listener {
        override fun willLeaveApplication(adVideoView: AdVideoView) { seen += "${adVideoView.videoViewId} leave" }
        override fun shouldOverrideVideoClickThrough(adVideoView: AdVideoView) = override
        override fun onVideoEnded(adVideoView: AdVideoView) { seen += "${adVideoView.videoViewId} ended" }
        override fun onVideoStarted(adVideoView: AdVideoView) { seen += "${adVideoView.videoViewId} started" }
        override fun onVideoBufferingStart(adVideoView: AdVideoView) {}
        override fun onVideoBufferingEnd(adVideoView: AdVideoView) {}
        override fun onVideoClickThroughChanged(adVideoView: AdVideoView, clickThroughUrl: String?) {
            seen += "${adVideoView.videoViewId} clickThrough $clickThroughUrl"
        }
    }

    @Before
    fun start() {
        app = ApplicationProvider.getApplicationContext()
        prepareHost(app)
        server.responses["/click"] = { MockResponse() }
        // the foreground state comes from ProcessIpcService, which the SDK's client binds to at its start
        processService = Robolectric.buildService(ProcessIpcService::class.java).create().get()
        val processIntent = Intent(app, ProcessIpcService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(processIntent, ComponentName(app, ProcessIpcService::class.java), processService.onBind(processIntent))
        startSdk()
        videoService = Robolectric.buildService(AdVideoService::class.java).create().get()
        for (id in 1..2) {
            // Robolectric binds no service by itself: hand it the one that AdVideoClient binds to
            val intent = Intent(app, AdVideoService::class.java).setData(Uri.parse("content://$id"))
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, AdVideoService::class.java), videoService.onBind(intent))
        }
        activity = Robolectric.buildActivity(Activity::class.java).setup()
        views = (1..2).map { id ->
            AdVideoView(activity.get(), Robolectric.buildAttributeSet().addAttribute(R.attr.video_view_id, "$id")
                .addAttribute(R.attr.video_surface_type, "texture_view").build()).also { it.setListener(listener) }
        }
        activity.get().setContentView(LinearLayout(activity.get()).apply { views.forEach { addView(it, 300, 200) } })
        waitFor { views.all { it.aspectRatioFrameLayout != null } }
        views.forEach { it.onSurfaceTextureAvailable(SurfaceTexture(0), 300, 200) }
    }

    @After
    fun stop() = server.shutdown()

    private fun videoAd() = AdDataImpl("v1", Ad(id = "v1", inLine = InLine(creatives = mutableListOf(Creative(linear = Linear(
        duration = 2.0,
        mediaFiles = MediaFiles(listOf(MediaFile(value = server.host("127.0.0.1") + "/media/v1.mp4", type = "video/mp4", width = 640, height = 360))),
        videoClicks = VideoClicks(ClickThrough(value = "https://advertiser.example/landing"), listOf(ClickTracking(server.host("127.0.0.1") + "/click")))
    ))))), emptyList())

    /** A stream ad break for view 1 with one video ad, started. */
    private fun startBreak() = AdPlaybackManager().apply {
        videoId = 1
        ModuleListenerRegistry.attachAdBreakManager(this)
        attachPlayer(player)
        addAd(videoAd(), 2.0, null, false)
        waitFor { seen.contains("1 started") }
    }

    private fun tap(view: AdVideoView) = view.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10f, 10f, 0))

    @Test
    fun viewWithTheManagersIdGetsThePlayersSurfaceForTheAd() {
        val manager = startBreak()
        assertTrue(player.calls.contains("setVideoSurface"))

        manager.detachPlayer()
        waitFor { seen.contains("1 ended") }
        assertEquals(listOf("1 clickThrough https://advertiser.example/landing", "1 started", "1 ended"),
            seen.filter { !it.endsWith("clickThrough null") })
        assertEquals("clearVideoSurface", player.calls.last { it.endsWith("VideoSurface") })
    }

    @Test
    fun clickOpensTheClickThroughAndFiresClickTracking() {
        startBreak()
        override = true
        tap(views[0])
        waitFor { true }
        assertNull(shadowOf(app).nextStartedActivity)

        override = false
        tap(views[0])
        assertEquals("https://advertiser.example/landing", shadowOf(app).nextStartedActivity.dataString)
        assertTrue(seen.contains("1 leave"))
        waitFor { server.paths("/click").size == 1 }

        // a click through that no installed app opens is still a click
        shadowOf(app).checkActivities(true)
        tap(views[0])
        waitFor { server.paths("/click").size == 2 }
    }

    @Test
    fun sdkCleanedUpBeforeItsProcessServiceConnectsKeepsNoBinding() {
        AdRuntime.cleanup()
        val bound = shadowOf(app).boundServiceConnections.size
        AdRuntime.initialize(app)
        AdRuntime.cleanup()
        assertEquals(bound, shadowOf(app).boundServiceConnections.size)
    }

    @Test
    fun viewLeavingTheServiceHandsThePlayersSurfaceBack() {
        startBreak()
        // as the system does when the view's client unbinds
        videoService.onUnbind(Intent(app, AdVideoService::class.java).setData(Uri.parse("content://1")))
        waitFor { player.calls.contains("clearVideoSurface") }
    }

    @Test
    fun foregroundStateOfTheActivityReachesTheViewsAndThePlayer() {
        startBreak()

        waitFor { AdRuntime.pluginModule!!.isForeground() && views[0].state == AdVideoState.NORMAL }
        waitFor { player.calls.contains("setVideoState NORMAL") }

        activity.pause().stop()
        waitFor { !AdRuntime.pluginModule!!.isForeground() && views[0].state == AdVideoState.MINIMIZED }
        waitFor { player.calls.contains("setVideoState MINIMIZED") }
    }
}
