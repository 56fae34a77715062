/*
 * Stand-in for com.google.android.exoplayer:extension-mediasession:2.14.2 (MediaSessionConnector), which the
 * registry serves only at 2.19.1, a version that needs a 2.19.1 core. Only the members the project calls:
 * it connects the media session's callbacks to the player and the PlaybackPreparer, and publishes the
 * player's state to the session.
 */
package com.google.android.exoplayer2.ext.mediasession

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.google.android.exoplayer2.ControlDispatcher
import com.google.android.exoplayer2.DefaultControlDispatcher
import com.google.android.exoplayer2.Player

class MediaSessionConnector(private val mediaSession: MediaSessionCompat) {

    /** Prepares media on the session's prepare and play requests. */
    interface PlaybackPreparer {
        fun getSupportedPrepareActions(): Long
        fun onPrepare(playWhenReady: Boolean)
        fun onPrepareFromMediaId(mediaId: String, playWhenReady: Boolean, extras: Bundle?)
        fun onPrepareFromSearch(query: String, playWhenReady: Boolean, extras: Bundle?)
        fun onPrepareFromUri(uri: Uri, playWhenReady: Boolean, extras: Bundle?)
        fun onCommand(player: Player, controlDispatcher: ControlDispatcher, command: String, extras: Bundle?, cb: ResultReceiver?): Boolean
    }

    private val controlDispatcher: ControlDispatcher = DefaultControlDispatcher()
    private var player: Player? = null
    private var playbackPreparer: PlaybackPreparer? = null

    private val playerListener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) = publishPlaybackState()
    }

    fun setPlayer(player: Player?) {
        this.player?.removeListener(playerListener)
        this.player = player
        player?.addListener(playerListener)
        mediaSession.setCallback(if (player == null) null else callback, Handler(Looper.getMainLooper()))
        publishPlaybackState()
    }

    fun setPlaybackPreparer(playbackPreparer: PlaybackPreparer?) {
        this.playbackPreparer = playbackPreparer
        publishPlaybackState()
    }

    private fun preparerFor(action: Long): PlaybackPreparer? =
        playbackPreparer?.takeIf { player != null && it.getSupportedPrepareActions() and action != 0L }

    private fun publishPlaybackState() {
        val player = player
        val builder = PlaybackStateCompat.Builder().setActions(
            PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or PlaybackStateCompat.ACTION_PLAY_PAUSE or
                PlaybackStateCompat.ACTION_STOP or PlaybackStateCompat.ACTION_SEEK_TO or
                (playbackPreparer?.getSupportedPrepareActions() ?: 0L))
        if (player == null) {
            mediaSession.setPlaybackState(builder.setState(PlaybackStateCompat.STATE_NONE, 0, 0f).build())
            return
        }
        val error = player.playerError
        val state = when {
            error != null -> PlaybackStateCompat.STATE_ERROR
            player.playbackState == Player.STATE_BUFFERING ->
                if (player.playWhenReady) PlaybackStateCompat.STATE_BUFFERING else PlaybackStateCompat.STATE_PAUSED
            player.playbackState == Player.STATE_READY ->
                if (player.playWhenReady) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED
            player.playbackState == Player.STATE_ENDED -> PlaybackStateCompat.STATE_STOPPED
            else -> PlaybackStateCompat.STATE_NONE
        }
        if (error != null) builder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, error.message)
        mediaSession.setPlaybackState(
            builder.setState(state, player.currentPosition, player.playbackParameters.speed).build())
    }

    private val callback = object : MediaSessionCompat.Callback() {
        override fun onPlay() {
            val player = player ?: return
            if (player.playbackState == Player.STATE_IDLE) preparerFor(PlaybackStateCompat.ACTION_PREPARE)?.onPrepare(true)
            controlDispatcher.dispatchSetPlayWhenReady(player, true)
        }

        override fun onPause() {
            player?.let { controlDispatcher.dispatchSetPlayWhenReady(it, false) }
        }

        override fun onStop() {
            player?.let { controlDispatcher.dispatchStop(it, false) }
        }

        override fun onSeekTo(pos: Long) {
            player?.let { controlDispatcher.dispatchSeekTo(it, it.currentWindowIndex, pos) }
        }

        override fun onCommand(command: String, extras: Bundle?, cb: ResultReceiver?) {
            val player = player ?: return
            playbackPreparer?.onCommand(player, controlDispatcher, command, extras, cb)
        }

        override fun onPrepare() {
            preparerFor(PlaybackStateCompat.ACTION_PREPARE)?.onPrepare(false)
        }

        override fun onPrepareFromMediaId(mediaId: String?, extras: Bundle?) {
            if (mediaId != null) preparerFor(PlaybackStateCompat.ACTION_PREPARE_FROM_MEDIA_ID)?.onPrepareFromMediaId(mediaId, false, extras)
        }

        override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
            if (mediaId != null) preparerFor(PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)?.onPrepareFromMediaId(mediaId, true, extras)
        }

        override fun onPrepareFromSearch(query: String?, extras: Bundle?) {
            if (query != null) preparerFor(PlaybackStateCompat.ACTION_PREPARE_FROM_SEARCH)?.onPrepareFromSearch(query, false, extras)
        }

        override fun onPlayFromSearch(query: String?, extras: Bundle?) {
            if (query != null) preparerFor(PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH)?.onPrepareFromSearch(query, true, extras)
        }

        override fun onPrepareFromUri(uri: Uri?, extras: Bundle?) {
            if (uri != null) preparerFor(PlaybackStateCompat.ACTION_PREPARE_FROM_URI)?.onPrepareFromUri(uri, false, extras)
        }

        override fun onPlayFromUri(uri: Uri?, extras: Bundle?) {
            if (uri != null) preparerFor(PlaybackStateCompat.ACTION_PLAY_FROM_URI)?.onPrepareFromUri(uri, true, extras)
        }
    }
}
