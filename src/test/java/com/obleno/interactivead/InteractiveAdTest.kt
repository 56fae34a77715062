package com.obleno.interactivead

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.os.Vibrator
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.ad.core.AdServer
import com.ad.core.adBaseManager.AdEvent
import com.ad.core.inlineAd
import com.ad.core.startSdk
import com.ad.core.vast
import com.elvoria.gruvr.v11.example.waitFor
import com.obleno.interactivead.internal.action.Action
import com.obleno.interactivead.internal.action.ImmediateAction
import com.obleno.interactivead.internal.action.SkipAction
import com.obleno.interactivead.internal.detection.DetectorController
import com.obleno.interactivead.internal.model.DetectionResult
import com.obleno.interactivead.internal.model.InAppButton
import com.obleno.interactivead.internal.model.InAppLayout
import com.obleno.interactivead.internal.model.InAppNotificationParams
import com.obleno.interactivead.internal.model.InAppText
import com.obleno.interactivead.internal.model.InAppTitle
import com.obleno.interactivead.internal.model.KeywordSet
import com.obleno.interactivead.internal.model.MethodTypeData
import com.obleno.interactivead.internal.model.NotificationData
import com.obleno.interactivead.internal.model.PlayMediaFileParams
import com.obleno.interactivead.internal.model.ShakeParams
import com.obleno.interactivead.internal.model.SpeechParams
import com.obleno.interactivead.internal.model.TapTapParams
import com.obleno.obfuscated.ad.AdBaseManagerForModules
import com.obleno.obfuscated.ad.AdInfo
import com.obleno.obfuscated.dialog.InAppNotificationDetector
import com.obleno.obfuscated.dialog.InAppNotificationDialog
import com.obleno.obfuscated.interactive.InteractiveManager
import com.obleno.obfuscated.sensor.ShakeSettings
import com.obleno.obfuscated.shake.ShakeDetector
import com.obleno.obfuscated.speech.SpeechDetector
import com.obleno.obfuscated.tapdetector.TapTapDetector
import java.lang.ref.WeakReference
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class InteractiveAdTest {
    private val server = AdServer()
    private val app = startSdk()
    private val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
    private val events = mutableListOf<String>()
    private val managers = mutableListOf<InteractiveManager>()
    private val listener = object : InteractiveManager.Listener {
        override fun onInteractivityEvent(interactive: InteractiveManager, event: InteractivityEvent) {
            events += event.name
        }

        override fun onDetached(interactive: InteractiveManager) {
            events += "detached"
        }
    }

    /** An effect that waits for the app in the foreground. */
    private class RecordingAction(model: MethodTypeData) : Action(model) {
        var started = 0
        override fun start() {
            started++
        }
    }

    /** Plays a media file at once, even with the app in the background. */
    private class PlayAction(model: MethodTypeData) : ImmediateAction(model) {
        override fun start() {
            listenerRef?.get()?.onInteractivityEvent(this, InteractivityEvent.PLAY_MEDIA_FILE)
        }
    }

    @After
    fun stop() = server.shutdown()

    private fun pixels(prefix: String) = DetectionResult.values().associate { it.key() to listOf(server.host("127.0.0.1") + "/$prefix/" + it.key()) }

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** The detector joined to an ad's manager, as a host does (holding the manager), with the ad started. */
    private fun play(detector: DetectorController, actions: Map<Int, Action> = emptyMap()): InteractiveManager {
        server.vast("/vast", vast(inlineAd("a1")))
        val manager = server.requestAds("/vast").first!!
        return InteractiveManager(manager as AdBaseManagerForModules, manager.ads.single() as AdInfo, detector, actions).apply {
            setListener(WeakReference(listener))
            onAdStateChanged(AdEvent.Type.State.Initialized)
            onAdStateChanged(AdEvent.Type.State.DidStartPlaying)
            managers += this
        }
    }

    private fun speech(keyword: String) = SpeechDetector(MethodTypeData(Action.ActionId.NONE,
        SpeechParams(0, "en_GB", 0, false, null, listOf(keyword), listOf(KeywordSet(1, listOf("more"))), false, null), pixels(keyword),
        mapOf("detected" to NotificationData("Heard you", keyword, null))))

    private fun recognizer(): ShadowSpeechRecognizer = Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    private fun said(words: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(words)) }

    @Test
    fun spokenKeywordRunsItsActionAndFiresItsTracking() {
        play(speech("skip"), mapOf(1 to SkipAction(MethodTypeData(Action.ActionId.NONE, null))))
        idle(10)
        assertEquals("gruvr", app.getSystemService(NotificationManager::class.java)!!.notificationChannels.single().name)
        val recognizer = recognizer()
        assertEquals("en-GB", recognizer.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))

        recognizer.triggerOnResults(said("tell me more"))
        idle(1100)

        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Heard you", notification.extras.getString(Notification.EXTRA_TITLE))
        assertNotNull(notification.smallIcon.loadDrawable(app))
        assertEquals(listOf("SKIP_AD", "detached"), events)
        assertTrue(recognizer.isDestroyed)
        waitFor { server.paths("/skip/").isNotEmpty() }
        assertEquals(listOf("/skip/detected?aw_0_awz.triggerKeyword=more"), server.paths("/skip/"))
    }

    @Test
    fun speechHeardBeforeTheMicrophoneClosesAfterTheAdStillCounts() {
        val detector = SpeechDetector(MethodTypeData(Action.ActionId.NONE,
            SpeechParams(0, "en_GB", 0, false, 500, listOf("yes"), null, false, null), pixels("yes")))
        val manager = play(detector, mapOf(0 to SkipAction(MethodTypeData(Action.ActionId.NONE, null))))
        idle(10)
        val recognizer = recognizer()
        manager.onAdStateChanged(AdEvent.Type.State.DidFinishPlaying)
        idle(600)

        recognizer.triggerOnResults(said("yes please"))
        idle(1100)
        assertEquals(listOf("SKIP_AD", "detached"), events)
    }

    /** Records when it is stopped. */
    private class TimedDetector(maxSeconds: Double) : DetectorController() {
        override val methodTypeData = MethodTypeData(Action.ActionId.NONE, null)
        override val initialInactivityTime: Double? = null
        override val additionalTime = 1.0
        val stops = mutableListOf<Long>()
        init { maxListeningTime = maxSeconds }
        override fun start() {}
        override fun pause() {}
        override fun resume() {}
        override fun stop() { stops += SystemClock.uptimeMillis() }
    }

    @Test
    fun detectorStopsItsExtraTimeAfterTheAdsEndOrItsMaximumTimeWhicheverComesFirst() {
        val endsFirst = TimedDetector(5.0)
        val maximumFirst = TimedDetector(1.0)
        val started = SystemClock.uptimeMillis()
        listOf(endsFirst, maximumFirst).forEach { it.onAdStateChanged(AdEvent.Type.State.DidStartPlaying) }
        idle(2000)
        endsFirst.onAdStateChanged(AdEvent.Type.State.DidFinishPlaying)
        idle(4000)

        assertEquals(listOf(2000L + 1000), endsFirst.stops.map { (it - started) / 100 * 100 })
        assertEquals(listOf(1000L + 1000), maximumFirst.stops.map { (it - started) / 100 * 100 })
    }

    @Test
    fun unmatchedSpeechSilenceAndRecognizerErrorsAreTrackedApart() {
        play(speech("one"))
        idle(10)
        recognizer().triggerOnResults(said("something else"))
        play(speech("two"))
        idle(10)
        recognizer().triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
        play(speech("three"))
        idle(10)
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK)

        waitFor { server.paths().count { it.startsWith("/one/") || it.startsWith("/two/") || it.startsWith("/three/") } == 3 }
        assertEquals(listOf("/one/notDetected"), server.paths("/one/"))
        assertEquals(listOf("/two/noSpeech"), server.paths("/two/"))
        assertEquals(listOf("/three/error"), server.paths("/three/"))
        assertEquals(listOf("detached", "detached", "detached"), events)
    }

    private fun reading(g: Float, millis: Long) = shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
        .setSensor(accelerometer).setValues(floatArrayOf(g * SensorManager.GRAVITY_EARTH, 0f, 0f)).setTimestamp(millis * 1_000_000).build())

    @Test
    fun shakeParksItsActionUntilTheAppComesToTheForeground() {
        shadowOf(sensors).addSensor(accelerometer)
        shadowOf(app).grantPermissions(Manifest.permission.VIBRATE)
        val action = RecordingAction(MethodTypeData(Action.ActionId.NONE, null))
        play(ShakeDetector(MethodTypeData(Action.ActionId.NONE, ShakeParams(2000, true), pixels("shake")), ShakeSettings()), mapOf(0 to action))
        idle(1000)
        assertTrue(shadowOf(sensors).listeners.isEmpty())
        idle(1500)
        assertFalse(shadowOf(sensors).listeners.isEmpty())

        reading(3f, 0)
        reading(3f, 500)
        reading(1.5f, 900)
        reading(3f, 1600)
        assertTrue(server.paths("/shake/").isEmpty())
        reading(3f, 1900)

        assertTrue(shadowOf(sensors).listeners.isEmpty())
        assertTrue(shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).isVibrating)
        assertEquals(0, action.started)
        InteractiveAdModule.instance.onUpdateProcessState(true)
        assertEquals(1, action.started)
        waitFor { server.paths("/shake/").isNotEmpty() }
        assertEquals(listOf("/shake/detected?shakeTimeOffset=500"), server.paths("/shake/"))
        assertEquals(listOf("detached"), events)
    }

    @Test
    fun tapTapSoonAfterTheFirstTapPlaysTheMediaFile() {
        shadowOf(sensors).addSensor(accelerometer)
        val media = PlayMediaFileParams(server.host("127.0.0.1") + "/media/more.mp3", 5000, null)
        play(TapTapDetector(MethodTypeData(Action.ActionId.NONE, TapTapParams(0, false), pixels("tap"))),
            mapOf(0 to PlayAction(MethodTypeData(Action.ActionId.NONE, media))))
        idle(300)

        reading(3f, 0)
        reading(3f, 50)
        reading(3f, 700)
        assertTrue(events.isEmpty())
        reading(3f, 900)

        waitFor { server.paths("/tap/").isNotEmpty() }
        assertEquals(listOf("/tap/detected?tapTapTimeOffset=300"), server.paths("/tap/"))
        assertEquals(listOf("PLAY_MEDIA_FILE", "detached"), events)
    }

    private fun notification(vararg buttons: InAppButton) = InAppNotificationDetector(MethodTypeData(Action.ActionId.NONE,
        InAppNotificationParams(500, false, InAppLayout("#000000", 0.5, "#FFFFFF", 1.0, "#FF0000", 2.0, 8.0),
            InAppTitle("Win tickets", "#000000"), null, InAppText("Tap to enter", 14.0, "#333333", "center"), buttons.toList())))

    private fun dialog() = ShadowDialog.getLatestDialog() as InAppNotificationDialog

    @Test
    fun inAppNotificationButtonsDetectOrDismiss() {
        Robolectric.buildActivity(Activity::class.java).setup()
        val skip = MethodTypeData(Action.ActionId.NONE, null)
        val dismiss = MethodTypeData(Action.ActionId.IN_APP_NOTIFICATION_DISMISS, null)
        play(notification(InAppButton(2, "Skip", "#00FF00", skip), InAppButton(3, "Close", "#FF0000", dismiss)), mapOf(2 to SkipAction(skip)))
        idle(600)
        assertEquals(2, dialog().buttonContainer.childCount)
        dialog().buttonContainer.getChildAt(0).performClick()
        idle(10)
        assertFalse(dialog().isShowing)
        assertEquals(listOf("SKIP_AD"), events)

        events.clear()
        val manager = play(notification(InAppButton(3, "Close", "#F00", dismiss)))
        idle(600)
        dialog().buttonContainer.getChildAt(0).performClick()
        idle(10)
        assertFalse(dialog().isShowing)
        manager.onAdStateChanged(AdEvent.Type.State.DidFinishPlaying)
        idle(10)
        assertEquals(listOf("detached"), events)
    }
}
