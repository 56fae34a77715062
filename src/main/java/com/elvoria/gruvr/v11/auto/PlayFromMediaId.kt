package com.elvoria.gruvr.v11.auto

import android.support.v4.media.MediaMetadataCompat
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.ticker
import kotlinx.coroutines.launch

/** Interval between the now playing polls of the station API, in milliseconds. */
private const val NOW_PLAYING_POLL_MILLIS = 30_000L

// plays the item with the given media id once the music source is ready
internal class PlayFromMediaId(
        val preparer: PlaybackPreparer,
        private val mediaId: String) : (Boolean) -> Unit {

    override fun invoke(ready: Boolean) {
        if (!ready) return
        val itemToPlay = preparer.musicSource.firstOrNull {
            it.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) == mediaId
        } ?: return

        preparer.mediaSource = ConcatenatingMediaSource(
                ProgressiveMediaSource.Factory(preparer.dataSourceFactory)
                        .createMediaSource(MediaItem.fromUri(itemToPlay.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI))))
        preparer.exoPlayer.prepare(preparer.mediaSource)
        preparer.exoPlayer.seekTo(0, 0)
        preparer.exoPlayer.playWhenReady = true

        // follow the stream's metadata
        preparer.icyMetaData.addObserver { _, _ ->
            preparer.icyMetaData.data?.let { preparer.onPrepareFromMetaDataUpdate(it, itemToPlay) }
        }

        if (mediaId.contains("__NOWPLAYING__")) {
            preparer.pollingChannel = ticker(NOW_PLAYING_POLL_MILLIS)
            GlobalScope.launch(block = NowPlayingPoller(this, itemToPlay))
        }
    }
}
