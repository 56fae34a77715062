/*
 * Connects the ad core's event stream to an OMSDK tracker. start builds one OmsdkTracker from the
 * app context, initializes it, adds this object as its listener and starts it. It then registers
 * an inner Module with ModuleListenerRegistry so that ad events reach handleEvent. handleEvent
 * maps playback states and quartile positions onto tracker calls, opening a session when an ad
 * starts playing or an error state arrives, and closing it when the ad finishes or after the error
 * is reported. The initialized flag lets setup and teardown run once per cycle, and shutdown
 * unregisters in the reverse order before dropping the tracker.
 */
package com.obleno.omsdk.plugin

import com.ad.core.AdRuntime
import com.ad.core.adBaseManager.AdEvent
import com.ad.core.adBaseManager.AdPlayer
import com.obleno.obfuscated.ad.AdBaseManagerForModules
import com.obleno.obfuscated.ad.AdStatus
import com.obleno.obfuscated.ad.Module
import com.obleno.obfuscated.ad.ModuleConfig
import com.obleno.obfuscated.ad.AnalyticsPlugin
import com.obleno.obfuscated.ad.ModuleListenerRegistry
import com.obleno.obfuscated.logging.Logger
import com.obleno.obfuscated.omsdk.factory.OmsdkTestParams
import com.obleno.omsdk.plugin.config.ConfigOmsdkPlugin
import com.obleno.omsdk.plugin.internal.OmsdkModelInterface
import com.obleno.omsdk.plugin.internal.OmsdkTracker
import kotlin.reflect.KClass

object OmsdkPlugin : AnalyticsPlugin<ConfigOmsdkPlugin>, OmsdkModelInterface.Listener {

    init {
        Logger.log("OmsdkPlugin", "OMSDK Plugin init entered")
    }

    override val name: String = "omsdk"
    override val configClass: KClass<ConfigOmsdkPlugin> = ConfigOmsdkPlugin::class
    /**
     * Both flags go into OmsdkTestParams each time startOmsdkTracking runs. Because they are fixed
     * vals, only a code change can turn them on.
     */
    val addValidationVerificationScript = false
    val addComplianceCertificationScript = false

    /**
     * Event receiver that is registered only by onInitializationFinish. It keeps the ad player
     * from FirstAdWillInitialize until AllAdsCompleted so that startOmsdkTracking can read the
     * player volume.
     */
    private val listener = object : Module {

        // Null outside that window, in which case sessions start with a volume of 1f.
        private var adPlayer: AdPlayer? = null

        override fun attach(adBaseManagerForModules: AdBaseManagerForModules) {
            Logger.log("OmsdkPlugin", "AdBaseManager created - Setting up OMSDK Factories")
            // Every tracker call uses ?., so if shutdown has already cleared omsdkTracker, the
            // event is ignored.
            omsdkTracker?.setupOmsdkFactories()
        }

        override fun handleEvent(event: AdStatus) {
            when (event.type) {
                AdEvent.Type.State.FirstAdWillInitialize -> {
                    Logger.log("OmsdkPlugin", "Event.State.FirstAdWillInitialize --> Saving adPlayer instance")
                    adPlayer = event.adBaseManager.adPlayer
                    Logger.log("OmsdkPlugin", "AdBaseManager created")
                }
                AdEvent.Type.State.AllAdsCompleted -> {
                    Logger.log("OmsdkPlugin", "Event.State.AllAdsCompleted - Ad - all ads did finish playing (trigger Omsdk ad session end)")
                    adPlayer = null
                }
                // A session is started first, when the event carries an ad, so the error is
                // reported inside a session and the session is then closed at once. If event.ad is
                // null, onError and finishOmsdkTracking are still called.
                AdEvent.Type.State.ErrorState -> {
                    Logger.log("OmsdkPlugin", "Event.State.Error - ${event.error?.message}")
                    startOmsdkTracking(event)
                    omsdkTracker?.onError(event.error?.message ?: "(null message)")
                    omsdkTracker?.finishOmsdkTracking()
                }
                // Reports the error only and neither opens nor closes a session.
                AdEvent.Type.Other.Error -> {
                    Logger.log("OmsdkPlugin", "Event.Other.Error - ${event.error?.message}")
                    omsdkTracker?.onError(event.error?.message ?: "(null message)")
                }
                AdEvent.Type.State.NotUsed -> {
                    Logger.log("OmsdkPlugin", "Event.State.NotUsed")
                }
                AdEvent.Type.State.Initialized -> {
                    Logger.log("OmsdkPlugin", "Event.State.Initialized - Ad Initialized")
                }
                AdEvent.Type.State.ReadyForPlay -> {
                    Logger.log("OmsdkPlugin", "Event.State.ReadyForPlay - Ad ${event.ad?.id} - did finish loading")
                }
                AdEvent.Type.State.DidStartPlaying -> {
                    Logger.log("OmsdkPlugin", "Event.State.DidStartPlaying - Ad ${event.ad?.id} - did start playing")
                    // The session opens here rather than on ReadyForPlay, so the saved player's
                    // volume is read when playback starts.
                    startOmsdkTracking(event)
                }
                AdEvent.Type.State.DidResumePlaying -> {
                    Logger.log("OmsdkPlugin", "Event.State.DidResumePlaying: Ad ${event.ad?.id} - did resume playing")
                    omsdkTracker?.onResume()
                }
                AdEvent.Type.State.DidPausePlaying -> {
                    Logger.log("OmsdkPlugin", "Event.State.DidPausePlaying - Ad ${event.ad?.id} - did pause playing")
                    omsdkTracker?.onPause()
                }
                AdEvent.Type.State.DidFinishPlaying -> {
                    Logger.log("OmsdkPlugin", "Event.State.DidFinishPlaying - Ad ${event.ad?.id} - did finish playing")
                    // The only non-error path that closes a session. DidSkip below reports onSkip
                    // but does not call finishOmsdkTracking.
                    omsdkTracker?.finishOmsdkTracking()
                }
                AdEvent.Type.State.DidSkip -> {
                    Logger.log("OmsdkPlugin", "Event.State.DidSkip - Ad DidSkip")
                    omsdkTracker?.onSkip()
                }
                AdEvent.Type.State.AdUpdated -> {
                    Logger.log("OmsdkPlugin", "Event.State.AdUpdated: - AdUpdated")
                }
                AdEvent.Type.Position.FirstQuartile -> {
                    Logger.log("OmsdkPlugin", "Event.Position.FirstQuartile: Ad ${event.ad?.id} - first quartile")
                    omsdkTracker?.onFirstQuartile()
                }
                AdEvent.Type.Position.Midpoint -> {
                    Logger.log("OmsdkPlugin", "Event.Position.Midpoint: Ad ${event.ad?.id} - midpoint")
                    omsdkTracker?.onMidpoint()
                }
                AdEvent.Type.Position.ThirdQuartile -> {
                    Logger.log("OmsdkPlugin", "Event.Position.ThirdQuartile: Ad ${event.ad?.id} - third quartile")
                    omsdkTracker?.onThirdQuartile()
                }
                AdEvent.Type.Position.Complete -> {
                    Logger.log("OmsdkPlugin", "Event.Position.Complete: Ad ${event.ad?.id} - complete")
                    omsdkTracker?.onComplete()
                }
                AdEvent.Type.State.Unknown -> {
                    Logger.log("OmsdkPlugin", "Event.State.Unknown")
                }
                AdEvent.Type.Other.Prepare -> {
                    Logger.log("OmsdkPlugin", "Event.Other.Prepare")
                }
                AdEvent.Type.Other.AdAdded -> {
                    Logger.log("OmsdkPlugin", "Event.Other.AdAdded")
                }
                AdEvent.Type.Other.AdRemoved -> {
                    Logger.log("OmsdkPlugin", "Event.Other.AdRemoved")
                }
                AdEvent.Type.Other.VolumeChanged -> {
                    // If the value is not a Float, for example a Double 0.5 or null, the safe cast
                    // fails and 1f is sent.
                    val volumeLevel = event.extraAdData?.getValue(AdEvent.ExtraAdDataKeys.EVENT_VOLUME_KEY.rawValue)
                    Logger.log("OmsdkPlugin", "Event.Other.VolumeChanged : $volumeLevel")
                    omsdkTracker?.onPlayerVolumeChange(volumeLevel as? Float ?: 1f)
                }
                else -> {}
            }
        }

        // Returns without tracking when the event has no ad. A missing duration becomes 24.0 *
        // 60.0 * 60.0 = 86400.0, and with no saved player the volume is 1f.
        fun startOmsdkTracking(event: AdStatus) {
            val ad = event.ad ?: return
            omsdkTracker?.setupAndStartOmsdkTracking(
                verifications = ad.verifications,
                adType = ad.adType,
                adId = ad.id,
                adSkipOffset = ad.skipOffset,
                adDuration = ad.duration ?: 24.0 * 60.0 * 60.0,
                deviceVolume = adPlayer?.volume ?: 1f,
                testingParams = OmsdkTestParams(addValidationVerificationScript, addComplianceCertificationScript),
                videoViewId = event.adBaseManager.videoId
            )
        }
    }

    /**
     * Assigned only in start and cleared in shutdown. Outside code can read it but not replace it.
     */
    var omsdkTracker: OmsdkTracker? = null
        private set
    /**
     * Makes a repeated start a no-op apart from the callback, and makes shutdown without a prior
     * start return immediately.
     */
    private var initialized: Boolean = false

    override fun start(moduleConfig: ModuleConfig, completionBlock: () -> Unit) {
        // The cast runs on every call, even when already initialized. A ModuleConfig of another
        // type throws ClassCastException here.
        val config = moduleConfig as ConfigOmsdkPlugin
        if (!initialized) {
            initialized = true
            omsdkTracker = OmsdkTracker(AdRuntime.appContext)
            omsdkTracker?.initialize()
            omsdkTracker?.addListener(this)
            omsdkTracker?.start()
            // The module is registered last, so handleEvent only receives events after the tracker
            // has been initialized, given its listener and started.
            onInitializationFinish()
        }
        // Runs on every call, whether or not this call did the setup.
        completionBlock()
    }

    override fun shutdown() {
        if (!initialized) return
        initialized = false
        // Removing the module first stops new events from reaching the tracker while it is being
        // cleaned up.
        ModuleListenerRegistry.removeModule(listener)
        omsdkTracker?.removeListener(this)
        omsdkTracker?.cleanup()
        omsdkTracker = null
    }

    fun onInitializationFinish() {
        ModuleListenerRegistry.addModule(listener)
    }

    /**
     * Any input that is not a ConfigOmsdkPlugin is replaced by a default instance instead of
     * failing.
     */
    override fun normalize(config: Any): ModuleConfig {
        val configForOmsdk = config as? ConfigOmsdkPlugin
        return configForOmsdk ?: ConfigOmsdkPlugin()
    }

    /**
     * Each read builds a new instance, so callers never share a default config object.
     */
    override val defaultConfig: ModuleConfig
        get() = ConfigOmsdkPlugin()
}
