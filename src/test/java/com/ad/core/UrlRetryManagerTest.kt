package com.ad.core

import android.os.Looper
import com.ad.core.macro.UrlRetryManager
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.elvoria.gruvr.v11.example.waitFor

@RunWith(RobolectricTestRunner::class)
class UrlRetryManagerTest {
    private val server = AdServer()
    @Volatile private var up = false

    init {
        server.responses["/pixel"] = { if (up) MockResponse() else MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST) }
        server.responses["/gone"] = { MockResponse().setResponseCode(404) }
    }

    @After
    fun stop() = server.shutdown()

    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun droppedPixelArrivesOnTheRetryTwoSecondsLater() {
        var answer: Boolean? = null
        UrlRetryManager.requestUrl(server.host("127.0.0.1") + "/pixel") { ok, _ -> answer = ok }
        waitFor { server.paths("/pixel").isNotEmpty() && UrlRetryManager.pendingTasks.isNotEmpty() }
        val attempts = server.paths("/pixel").size
        up = true

        advance(1)
        Thread.sleep(200)
        assertEquals(attempts, server.paths("/pixel").size)
        advance(1)
        waitFor { answer != null }
        assertEquals(true, answer)
        assertEquals(attempts + 1, server.paths("/pixel").size)
    }

    @Test
    fun rejectedPixelIsNotRetriedAndCancelAllDropsAPendingRetry() {
        var answer: Boolean? = null
        UrlRetryManager.requestUrl(server.host("127.0.0.1") + "/gone") { ok, _ -> answer = ok }
        waitFor { answer != null }
        assertEquals(false, answer)

        UrlRetryManager.requestUrl(server.host("127.0.0.1") + "/pixel", null)
        waitFor { UrlRetryManager.pendingTasks.isNotEmpty() }
        val attempts = server.paths("/pixel").size
        UrlRetryManager.cancelAll()
        up = true
        advance(5)
        Thread.sleep(300)
        assertEquals(1, server.paths("/gone").size)
        assertEquals(attempts, server.paths("/pixel").size)
    }
}
