/*
 * Handles the media session's prepare requests and keeps the music source's stream list and the
 * session metadata in step with live stream info. A media-id request tells the React Native side,
 * removes the ICY observers, cancels any polling loop and then hands PlayFromMediaId to
 * musicSource.whenReady. Metadata from ICY headers or from NowPlayingPoller flows through
 * onPrepareFromMetaDataUpdate or updateCurrentTrack. Both rewrite the matching entry in
 * musicSource.streams and publish it when its display text changes. pollingChannel is shared with
 * NowPlayingPoller, which reads it through the preparer.
 */
package com.elvoria.gruvr.v11.auto

import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log

import com.facebook.react.modules.core.DeviceEventManagerModule
import com.elvoria.gruvr.v11.MainApplication
import com.elvoria.gruvr.v11.auto.model.IcyData
import com.google.android.exoplayer2.ControlDispatcher
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.metadata.icy.IcyInfo
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory

import kotlinx.coroutines.channels.ReceiveChannel

/**
 * currentTrackUpdate receives the republished item and its id, and only for ids containing
 * "__NOWPLAYING__".
 */
class PlaybackPreparer(private val application: MainApplication,
                       val musicSource: ApiSource,
                       val exoPlayer: ExoPlayer,
                       val dataSourceFactory: DefaultDataSourceFactory,
                       val icyMetaData: IcyData,
                       private val mediaSession: MediaSessionCompat,
                       private val currentTrackUpdate: (MediaMetadataCompat, String) -> Unit): MediaSessionConnector.PlaybackPreparer {
    /**
     * Read only in onPrepareFromSearch, behind an isInitialized check, so an unassigned source
     * never throws there.
     */
    internal lateinit var mediaSource: ConcatenatingMediaSource
    /**
     * Null means no polling; cancelling it ends the NowPlayingPoller loop that is iterating it.
     */
    var pollingChannel: ReceiveChannel<Unit>? = null

    /**
     * Clearing observers and polling before whenReady keeps updates for the previous item from
     * overwriting the new one. The JS event is dropped when there is no current React context.
     */
    override fun onPrepareFromMediaId(mediaId: String, playWhenReady: Boolean, extras: Bundle?) {
        // emit event to react native js
        application
                .reactNativeHost
                .reactInstanceManager
                .currentReactContext
                ?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                ?.emit("ANDROID_AUTO_PLAY", null)

        // cancel metadata observers
        icyMetaData.deleteObservers()

        // cancel any ongoing metadata polling
        pollingChannel?.cancel()

        musicSource.whenReady(PlayFromMediaId(this, mediaId))
    }

    // replaces the matching stream and publishes it when its display text changed
    fun updateCurrentTrack(updatedItem: MediaMetadataCompat, mediaId: String?) {
        // Keeps the old entry that was replaced, so its display text can be compared with the
        // update.
        var matchItem: MediaMetadataCompat? = null

        // The id matched is mediaId, or updatedItem's own id when mediaId is null. For example,
        // streams [A, B] with mediaId "B" become [A, updatedItem], and matchItem is the old B.
        // With duplicate ids, every match is replaced and the last one is kept.
        musicSource.streams = (musicSource
                .map { if (it.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) == (mediaId ?: updatedItem.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))) {
                    matchItem = it
                    updatedItem
                } else it }.toMutableList())

        matchItem?.let {
            // Only a changed title or subtitle is published, so repeated identical updates do not
            // reset the session metadata. Nothing is published when no entry matched.
            if (it.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE) != updatedItem.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE) ||
                    it.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE) != updatedItem.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE)) {
                // The entry just stored is looked up again by mediaId, not by the fallback id.
                musicSource.firstOrNull { it.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) == mediaId }?.let {
                    mediaSession.setMetadata(it)

                    // A null mediaId fails this check, so the callback is skipped.
                    if (mediaId?.contains("__NOWPLAYING__") == true) {
                        currentTrackUpdate(it, mediaId)
                    }
                }
            }
        }
    }

    override fun onPrepare(playWhenReady: Boolean) {}

    override fun onPrepareFromSearch(query: String, playWhenReady: Boolean, extras: Bundle?) {
        // Search is not supported. The session gets an error message while the state stays playing
        // at the current position, and the player restarts mediaSource from the start of window 0.
        musicSource.whenReady {
            val error = "This action is not supported"

            val playbackState = mediaSession.controller.playbackState

            val updatedStream = PlaybackStateCompat.Builder()
                    .setErrorMessage(PlaybackStateCompat.ERROR_CODE_NOT_SUPPORTED, error)
                    .setState(
                            PlaybackStateCompat.STATE_PLAYING,
                            playbackState.position,
                            playbackState.playbackSpeed,
                            playbackState.lastPositionUpdateTime).build()

            if (::mediaSource.isInitialized) {
                exoPlayer.prepare(mediaSource)
                exoPlayer.seekTo(0, 0)
                exoPlayer.playWhenReady = true
            }

            mediaSession.setPlaybackState(updatedStream)
        }
    }

    /**
     * Bitwise OR of the four advertised flags. URI actions are left out, and onPrepareFromUri does
     * nothing.
     */
    override fun getSupportedPrepareActions(): Long =
            PlaybackStateCompat.ACTION_PREPARE_FROM_MEDIA_ID or
                    PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID or
                    PlaybackStateCompat.ACTION_PREPARE_FROM_SEARCH or
                    PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH

    /**
     * The branch is chosen by a marker inside the media id. Each now-playing branch makes the same
     * updateFromMetaData call, so the title checks do not change the result. Ids with neither
     * marker are ignored.
     */
    fun onPrepareFromMetaDataUpdate(metadata: IcyInfo, itemToPlay: MediaMetadataCompat) {
        //now playing from live stream update information
        if (itemToPlay.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID).contains("__NOWPLAYING__")) {
            // if we start to play the default now playing station
            if (itemToPlay.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE) == musicSource.config.configs.custom_text.names.station) {
                updateFromMetaData(metadata, itemToPlay)
            } else if (metadata.title?.contains(itemToPlay.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE)) == true) {
                updateFromMetaData(metadata, itemToPlay)
            } else {
                updateFromMetaData(metadata, itemToPlay)
            }
        }
        //Now playing from ondemand stream update information
        else if (itemToPlay.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID).contains("__ONDEMAND__")) {
            Log.d("MediaSessionHelper", "Title: ${metadata.title} URL: ${metadata.url}")
            // The builder copies every field of itemToPlay, so only the display title and subtitle
            // change. For example, title "Ep 1" with ICY title "Ep 2" becomes title "Ep 2" with
            // subtitle "Ep 1".
            val builder = MediaMetadataCompat.Builder(itemToPlay)
            // keep the previous title as subtitle when the title changes
            if (itemToPlay.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE) != metadata.title) {
                builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, itemToPlay.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE))
            }

            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, metadata.title)

            updateCurrentTrack(builder.build(), itemToPlay.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
        }
    }

    override fun onCommand(player: Player, controlDispatcher: ControlDispatcher, command: String, extras: Bundle?, cb: ResultReceiver?): Boolean = false

    override fun onPrepareFromUri(uri: Uri, playWhenReady: Boolean, extras: Bundle?) {}

    /**
     * The ICY title is split on " - ": part 0 becomes the subtitle and part 1 the title. For
     * example, "Band - Tune - Live" gives subtitle "Band" and title "Tune", and the rest is
     * dropped. Without the separator, the whole string is the title and the subtitle is "". A null
     * title changes nothing.
     */
    private fun updateFromMetaData(metadata: IcyInfo, itemToPlay: MediaMetadataCompat) {
        var itemTitle = metadata.title
        itemTitle?.let {
            // extract song, artist from item and update display
            var itemSubTitle = ""
            if (it.contains(" - ")) {
                itemSubTitle = it.split(" - ")[0]
                itemTitle = it.split(" - ")[1]
            }

            // The !! holds because itemTitle is either the non-null ICY title or a split part. An
            // empty title, as in "X - ", causes no update.
            if (itemTitle!!.isNotEmpty()) {
                Log.d("MediaSessionHelper", "Title: $itemTitle Subtitle: $itemSubTitle")

                updateCurrentTrack(buildDefaultStream(itemToPlay, itemTitle, itemSubTitle), itemToPlay.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
            }
        }
    }

    /**
     * Builds a new item from six fields only. A null title falls back to the configured station
     * name, and a null subtitle to "". The album art comes from the configured logo, and the media
     * URI is passed through Uri.parse and back to a string.
     */
    internal fun buildDefaultStream(itemToPlay: MediaMetadataCompat, itemTitle: String? = null, itemSubTitle: String? = null): MediaMetadataCompat {
        val builder = MediaMetadataCompat.Builder()
        builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, itemToPlay.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
        builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, itemTitle ?: musicSource.config.configs.custom_text.names.station)
        builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, itemSubTitle ?: "")
        builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, -1L)
        builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, musicSource.config.configs.images.logos.gruvr)
        builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI,
                Uri.parse(itemToPlay.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)).toString())

        return builder.build()
    }
}
