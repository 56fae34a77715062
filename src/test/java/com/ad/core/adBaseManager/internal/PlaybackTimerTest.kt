package com.ad.core.adBaseManager.internal

import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackTimerTest {
    @Test
    fun timerWithoutAPlayerKeepsWallClockTimeLessItsPauses() {
        val timer = PlaybackTimer(null)
        timer.anchorTiming(0.0)
        SystemClock.sleep(2000)
        timer.pause()
        SystemClock.sleep(1000)
        timer.resume()
        SystemClock.sleep(500)

        assertEquals(2.5, timer.currentPosition(), 0.001)
    }
}
