/*
 * Bridges video player events from AdVideoManager into a measurement ad session for a single video
 * view. The constructor registers this tracker as a listener and snapshots the view and its
 * current state. Callbacks only act on events for that view id: they mirror friendly obstructions
 * into the session and forward player state changes. State changes run on the coroutine scope and
 * are queued while the session is pending, sent while it is active only if they differ from the
 * last state, and dropped afterwards. isVideoAd starts the session on the view, or logs an
 * analytics error when the view or session is missing.
 */
package com.obleno.obfuscated.omsdk

import com.ad.core.AdRuntime
import com.ad.core.analytics.AnalyticsCollector
import com.ad.core.analytics.AnalyticsEvent
import com.ad.core.utils.phone.SDKError
import com.ad.core.video.AdVideoFriendlyObstruction
import com.ad.core.video.AdVideoFriendlyObstructionPurpose
import com.ad.core.video.AdVideoManager
import com.ad.core.video.AdVideoState
import com.ad.core.video.AdVideoView
import com.obleno.obfuscated.adsession.CreativeType
import com.obleno.obfuscated.omid.ObstructionReason
import com.obleno.obfuscated.adsession.VerificationScriptResource
import com.obleno.obfuscated.media.InteractionType
import com.obleno.obfuscated.media.PlayerState
import com.obleno.obfuscated.logging.Logger
import com.obleno.obfuscated.omsdk.factory.OmsdkAdEventsFactory
import com.obleno.obfuscated.omsdk.factory.OmsdkAdSessionFactory
import com.obleno.obfuscated.omsdk.factory.OmsdkMediaEventsFactory
import com.obleno.obfuscated.omsdk.factory.OmsdkTracker
import com.obleno.obfuscated.omsdk.factory.OmsdkTrackerData
import kotlinx.coroutines.launch

internal class OmsdkVideoTracker(verificationScriptResources: List<VerificationScriptResource>,
                                 omsdkAdSessionFactory: OmsdkAdSessionFactory,
                                 omsdkAdEventsFactory: OmsdkAdEventsFactory,
                                 omsdkVideoEventsFactory: OmsdkMediaEventsFactory,
                                 omsdkVideoData: OmsdkTrackerData
) : OmsdkTracker(
    omsdkAdSessionFactory,
    omsdkAdEventsFactory,
    omsdkVideoEventsFactory,
    verificationScriptResources,
    omsdkVideoData,
    CreativeType.VIDEO
), AdVideoManager.VideoStateListener {

    /**
     * Both are fixed at construction; when videoViewId is null, every listener callback ignores
     * its event.
     */
    private val videoViewId: Int?
    private val videoView: AdVideoView?
    private var currentState: AdVideoState? = null
    /**
     * Local mirror of the obstructions registered with adSession. Membership uses contains, so an
     * equal obstruction is never registered twice.
     */
    private val friendlyObstructions = ArrayList<AdVideoFriendlyObstruction>()

    init {
        AdVideoManager.instance.addListener(this)
        videoViewId = omsdkVideoData.videoViewId
        // fetch the videoView
        videoView = videoViewId?.let { AdVideoManager.instance.getVideoView(it) }
        // capture the current state
        currentState = videoView?.state
    }

    /**
     * Both the local list and the session are cleared, so a later addViewObstructions registers
     * every obstruction of the view again.
     */
    override fun onViewDetached(viewId: Int) {
        if (videoViewId != null && viewId == videoViewId) {
            friendlyObstructions.clear()
            adSession?.clearObstructions()
        }
    }

    /**
     * Reattaching the tracked view is reported to the session as a click interaction.
     */
    override fun onViewAttached(viewId: Int) {
        if (videoViewId != null && viewId == videoViewId) {
            onInteraction(InteractionType.CLICK)
        }
    }

    override fun onObstructionRemoved(
        viewId: Int,
        friendlyObstruction: AdVideoFriendlyObstruction
    ) {
        if (videoViewId != null && viewId == videoViewId) {
            // Only obstructions this tracker registered are removed from the session; unknown ones
            // are ignored.
            if (friendlyObstructions.contains(friendlyObstruction)) {
                friendlyObstructions.remove(friendlyObstruction)
                adSession?.removeObstruction(friendlyObstruction.view)
            }
        }
    }

    override fun onObstructionAdded(viewId: Int, friendlyObstruction: AdVideoFriendlyObstruction) {
        if (videoViewId != null && viewId == videoViewId) {
            if (!friendlyObstructions.contains(friendlyObstruction)) {
                friendlyObstructions.add(friendlyObstruction)
                adSession?.addObstruction(friendlyObstruction.view, mapObstructionPurpose(friendlyObstruction.purpose), friendlyObstruction.detailedReason)
            }
        }
    }

    /**
     * Only the mapping happens on the calling thread. The pending or active check runs later, when
     * the launched coroutine executes.
     */
    override fun onStateChanged(viewId: Int, newState: AdVideoState) {
        if (videoViewId != null && viewId == videoViewId) {
            val playerState = mapVideoState(newState)
            scope.launch {
                processPlayerState(playerState)
            }
        }
    }

    /**
     * MEDIA_CONTROLS becomes VIDEO_CONTROLS; every other purpose maps to the reason of the same
     * name.
     */
    fun mapObstructionPurpose(
        obstructionPurpose: AdVideoFriendlyObstructionPurpose
    ): ObstructionReason = when (obstructionPurpose) {
        AdVideoFriendlyObstructionPurpose.MEDIA_CONTROLS -> ObstructionReason.VIDEO_CONTROLS
        AdVideoFriendlyObstructionPurpose.CLOSE_AD -> ObstructionReason.CLOSE_AD
        AdVideoFriendlyObstructionPurpose.NOT_VISIBLE -> ObstructionReason.NOT_VISIBLE
        AdVideoFriendlyObstructionPurpose.OTHER -> ObstructionReason.OTHER
    }

    fun mapVideoState(adVideoState: AdVideoState): PlayerState = when (adVideoState) {
        AdVideoState.MINIMIZED -> PlayerState.MINIMIZED
        AdVideoState.COLLAPSED -> PlayerState.COLLAPSED
        AdVideoState.NORMAL -> PlayerState.NORMAL
        AdVideoState.EXPANDED -> PlayerState.EXPANDED
        AdVideoState.FULLSCREEN -> PlayerState.FULLSCREEN
    }

    fun addViewObstructions(view: AdVideoView) {
        // those added through onObstructionAdded are stored and registered already
        val added = view.getFriendlyObstructionList().filter { it !in friendlyObstructions }
        friendlyObstructions.addAll(added)
        added.forEach { fo ->
            adSession?.addObstruction(fo.view, mapObstructionPurpose(fo.purpose), fo.detailedReason)
        }
    }

    private fun processPlayerState(playerState: PlayerState) {
        // Queued states are not compared with currentState, so duplicates can be queued.
        if (isPending) {
            Logger.debug("OmsdkTracker", "processPlayerState(): Adding pending state $playerState since ad Session is NOT started yet")
            pendingStates.add(playerState)
        } else if (isActive) {
            // Example: currentState is NORMAL and FULLSCREEN arrives, so it is reported and
            // currentState becomes FULLSCREEN. A second FULLSCREEN is then skipped.
            if (currentState?.let { mapVideoState(it) } != playerState) {
                Logger.debug("OmsdkTracker", "processPlayerState(): Calling videoEvents.playerStateChange for $playerState (during active session)")
                mediaEvents?.playerStateChange(playerState)
                // Inverse of mapVideoState, keeping currentState in the same enum that
                // mapVideoState reads.
                currentState = when (playerState) {
                    PlayerState.MINIMIZED -> AdVideoState.MINIMIZED
                    PlayerState.COLLAPSED -> AdVideoState.COLLAPSED
                    PlayerState.NORMAL -> AdVideoState.NORMAL
                    PlayerState.EXPANDED -> AdVideoState.EXPANDED
                    PlayerState.FULLSCREEN -> AdVideoState.FULLSCREEN
                }
            }
        } else {
            Logger.warn("OmsdkTracker", "Dropping PlayerState: $playerState as the ad session is finished")
        }
    }

    /**
     * Returns true at once; the session start and obstruction registration happen later on the
     * scope.
     */
    override fun isVideoAd(): Boolean {
        scope.launch {
            if (videoView != null) {
                addViewObstructions(videoView)

                // Local copy so the null check holds for the property when startSession is called.
                val adSession = adSession
                if (adSession != null) {
                    // start adSession
                    adSession.startSession(videoView)
                    startTracking()
                    return@launch
                }
            }

            // Reached when either videoView or adSession is null. The error code is sent as a
            // string parameter.
            val params: MutableMap<String, String?> = mutableMapOf()
            params["error"] = SDKError.SDKErrorCode.MISSING_VIDEO_VIEW_IN_OMID_AD_SESSION_ERROR.rawValue.toString()
            val analyticEvent = AnalyticsEvent("omsdk-adSession-start-error", "OMSDK", AnalyticsCollector.Level.ERROR, params)
            AdRuntime.instance.analytics?.log(analyticEvent)

            // Tracking starts even though no session was started on a view.
            startTracking()
        }
        return true
    }
}
