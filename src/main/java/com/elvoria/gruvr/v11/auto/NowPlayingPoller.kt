/*
 * Runs as a suspend function object that waits on the preparer's polling channel and, on each
 * value received, reloads now-playing metadata from the music source and writes it into the
 * preparer's stream list through updateCurrentTrack. When the reloaded item has no subtitle, a
 * default stream built from the constructor's item is stored instead. The loop ends when the
 * channel closes or is cancelled.
 */
package com.elvoria.gruvr.v11.auto

import android.support.v4.media.MediaMetadataCompat
import android.util.Log

import kotlinx.coroutines.CoroutineScope

internal class NowPlayingPoller(
        private val playFromMediaId: PlayFromMediaId,
        private val itemToPlay: MediaMetadataCompat) : suspend (CoroutineScope) -> Unit {

    // reloads the now playing metadata from the api on every tick of the polling channel
    override suspend fun invoke(scope: CoroutineScope) {
        val preparer = playFromMediaId.preparer
        // A null channel makes invoke return at once; otherwise the for loop suspends between
        // values and exits when onPrepareFromMediaId cancels the channel.
        preparer.pollingChannel?.let {
            for (item in it) {
                Log.i("MediaSessionHelper", "Polling api for new metadata")
                // A null reload skips that tick and waits for the next one.
                preparer.musicSource.reloadNowPlaying()?.let { nowPlaying ->
                    val subtitle = nowPlaying.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE)
                    if (subtitle == null || subtitle.isEmpty()) {
                        Log.i("MediaSessionHelper", "Unable to fetch new metadata from api")
                        // Only the media URI of itemToPlay is kept, but the media id comes from
                        // the reloaded item, so that is the entry replaced.
                        preparer.updateCurrentTrack(preparer.buildDefaultStream(itemToPlay), nowPlaying.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
                    } else {
                        Log.i("MediaSessionHelper", "Fetched metadata from api, updating track TITLE INFO::${nowPlaying.getString(MediaMetadataCompat.METADATA_KEY_TITLE)}")
                        preparer.updateCurrentTrack(nowPlaying, nowPlaying.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
                    }

                }
            }
        }
    }
}
