/*
 * Serves as a module that receives ad lifecycle events and as a listener on ad players, and ties
 * each video id to its model, player, current ad and manager through four maps.
 * FirstAdWillInitialize records the manager and player. DidStartPlaying and DidFinishPlaying
 * attach or clear the surface, set the model's ad and notify the model, buffering events are
 * forwarded, and AllAdsCompleted drops the player and manager. A model can register before or
 * after these events: addModel copies the stored manager, attaches its surface and replays the
 * current ad, so a late view catches up.
 */
package com.ad.core.video.internal

import com.ad.core.adBaseManager.AdEvent.Type
import com.ad.core.adBaseManager.AdPlayer
import com.ad.core.video.AdVideoState
import com.obleno.obfuscated.ad.AdBaseManagerForModules
import com.obleno.obfuscated.ad.AdInfo
import com.obleno.obfuscated.ad.AdStatus
import com.obleno.obfuscated.ad.Module
import java.lang.ref.WeakReference

internal object AdVideoPlayerManager : Module, AdPlayer.Listener {
    /**
     * Strong references, removed only by removeModel or clearAll.
     */
    private val adModels: MutableMap<Int, AdVideoModel> = LinkedHashMap()
    /**
     * Players are held weakly. onVideoSizeChanged finds a player's id by searching these values.
     */
    private val players: MutableMap<Int, WeakReference<AdPlayer>> = LinkedHashMap()
    /**
     * The ad currently playing for each id, or null after DidFinishPlaying. addModel reads it to
     * replay an ad.
     */
    private val ads: MutableMap<Int, AdInfo?> = LinkedHashMap()
    private val managers: MutableMap<Int, AdBaseManagerForModules> = LinkedHashMap()

    /**
     * Empties the maps without clearing surfaces or removing this object as a listener from any
     * player.
     */
    fun clearAll() {
        adModels.clear()
        players.clear()
        ads.clear()
        managers.clear()
    }

    fun detachSurface(id: Int) {
        // Does nothing unless a model with a surface and a live player both exist. Removing the
        // listener stops size callbacks from that player until attachSurface or
        // FirstAdWillInitialize adds it again.
        adModels[id]?.surface?.let {
            players[id]?.get()?.also { adPlayer ->
                adPlayer.clearVideoSurface(it)
                adPlayer.removeListener(this)
            }
        }
    }

    fun setPlayerVideoState(id: Int, videoState: AdVideoState) {
        players[id]?.get()?.setVideoState(videoState)
    }

    fun attachSurface(id: Int, adVideoModel: AdVideoModel) {
        adVideoModel.surface?.let {
            // The listener is added before the surface is set, the reverse order of detachSurface.
            players[id]?.get()?.also { adPlayer ->
                adPlayer.addListener(this)
                adPlayer.setVideoSurface(it)
            }
        }
    }

    /**
     * No setup per manager is needed; all the work happens in handleEvent.
     */
    override fun attach(adBaseManagerForModules: AdBaseManagerForModules) = Unit

    override fun handleEvent(event: AdStatus) {
        when (event.type) {
            Type.State.FirstAdWillInitialize -> {
                // Events from a manager without a videoId are ignored.
                event.adBaseManager.videoId?.let { id ->
                    managers[id] = event.adBaseManager
                    // Reaches only a model that is already registered. A model added later gets
                    // the manager from the managers map in addModel.
                    adModels[id]?.adBaseManager = event.adBaseManager
                    event.adBaseManager.adPlayer?.let { adPlayer ->
                        players[id] = WeakReference(adPlayer)
                        adPlayer.addListener(this)
                        adModels[id]?.apply {
                            // Pushes any state the model received before the player existed.
                            adPlayer.setVideoState(state)
                        }
                    }
                }
            }

            Type.State.AllAdsCompleted -> {
                event.adBaseManager.videoId?.let { id ->
                    event.adBaseManager.adPlayer?.let { adPlayer ->
                        adPlayer.setVideoState(null)
                        adPlayer.removeListener(this)
                    }
                    players.remove(id)
                    managers.remove(id)
                    adModels[id]?.adBaseManager = null
                }
            }

            Type.State.DidStartPlaying -> {
                event.adBaseManager.videoId?.let { id ->
                    ads[id] = event.ad

                    adModels[id]?.also { adVideoModel ->
                        adVideoModel.surface?.let {
                            players[id]?.get()?.also { adPlayer ->
                                adPlayer.setVideoSurface(it)
                            }
                        }
                        // ad is set before the listener is notified, so both see the ad of this
                        // event.
                        adVideoModel.ad = event.ad
                        adVideoModel.notifyClickThroughChanged(event.ad?.clickThroughUrl)
                        adVideoModel.notifyVideoStarted()
                    }
                }
            }

            Type.State.DidFinishPlaying -> {
                event.adBaseManager.videoId?.let { id ->
                    ads[id] = null
                    adModels[id]?.also { adVideoModel ->
                        adVideoModel.notifyClickThroughChanged(null)
                        adVideoModel.ad = null
                        // Clears the surface only on the player. The model keeps its surface for
                        // the next DidStartPlaying.
                        adVideoModel.surface?.also {
                            players[id]?.get()?.clearVideoSurface(it)
                        }
                        adVideoModel.notifyVideoEnded()
                    }
                }
            }

            Type.State.WillStartBuffering -> {
                event.adBaseManager.videoId?.let { id ->
                    adModels[id]?.also { adVideoModel ->
                        adVideoModel.notifyBufferingStarted()
                    }
                }
            }

            Type.State.DidFinishBuffering -> {
                event.adBaseManager.videoId?.let { id ->
                    adModels[id]?.also { adVideoModel ->
                        adVideoModel.notifyBufferingEnded()
                    }
                }
            }

            else -> Unit
        }
    }

    override fun onPlay() = Unit
    override fun onPause() = Unit
    override fun onResume() = Unit
    override fun onEnded() = Unit
    override fun onError(error: String) = Unit
    override fun onBuffering() = Unit
    override fun onBufferingFinished() = Unit

    override fun onVideoSizeChanged(player: AdPlayer, width: Int, height: Int) {
        // Looks up the id whose stored player is this player. If the player is not in the map, for
        // example after AllAdsCompleted, the size change is dropped.
        players.keys.firstOrNull {
            players[it]?.get() == player
        }?.also { id ->
            adModels[id]?.apply {
                notifyVideoSizeChanged(width, height)
            }
        }
    }

    override fun onLoading(index: Int?) = Unit
    override fun onLoadingFinished(index: Int?) = Unit
    override fun onSeekToTrackEnd(currentTrackIndex: Int) = Unit
    override fun onTrackChanged(newTrackIndex: Int) = Unit
    override fun onVolumeChanged(volume: Float) = Unit
    override fun onMetadata(metadataList: List<AdPlayer.MetadataItem>) = Unit

    fun removeModel(id: Int) {
        // Runs before the model is removed, because detachSurface looks the model up by id.
        detachSurface(id)
        adModels.remove(id)
    }

    fun addModel(id: Int, adVideoModel: AdVideoModel) {
        adModels[id] = adVideoModel
        // Copies the manager when FirstAdWillInitialize arrived before the model was added.
        managers[id]?.let { adVideoModel.adBaseManager = it }

        attachSurface(id, adVideoModel)

        // If the ad is already playing when we setup the view, show it
        if (adVideoModel.ad == null) {
            // If nothing is playing, the click-through is reported as null and the size as 0 by 0.
            // With a 640 by 360 ad playing, onVideoSizeChanged receives 640 and 360.
            adVideoModel.ad = ads[id]
            adVideoModel.notifyClickThroughChanged(adVideoModel.ad?.clickThroughUrl)
            adVideoModel.notifyVideoSizeChanged(
                width = ads[id]?.width ?: 0,
                height = ads[id]?.height ?: 0
            )
        }
    }
}
