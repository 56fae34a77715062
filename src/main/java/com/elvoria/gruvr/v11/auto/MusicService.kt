package com.elvoria.gruvr.v11.auto

import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.util.Log
import androidx.media.MediaBrowserServiceCompat
import com.elvoria.gruvr.v11.MainApplication
import com.elvoria.gruvr.v11.auto.model.IcyData
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.metadata.icy.IcyInfo
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

private const val ROOT_ID = "/"
private const val FLAGS_KEY = "com.example.android.uamp.media.METADATA_KEY_UAMP_FLAGS"

/** The Android Auto media browser: the station catalogue for a car to browse, played on ExoPlayer. */
class MusicService : MediaBrowserServiceCompat() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    internal lateinit var apiSource: ApiSource
    internal lateinit var player: SimpleExoPlayer
    internal lateinit var mediaSession: MediaSessionCompat
    internal lateinit var preparer: PlaybackPreparer

    override fun onCreate() {
        super.onCreate()
        apiSource = ApiSource(this)
        scope.launch { apiSource.load() }

        val icyData = IcyData()
        player = SimpleExoPlayer.Builder(this).build()
        player.addMetadataOutput { metadata ->
            for (i in 0 until metadata.length()) (metadata[i] as? IcyInfo)?.let { icyData.data = it }
        }

        mediaSession = MediaSessionCompat(this, "MusicService").apply { isActive = true }
        sessionToken = mediaSession.sessionToken

        preparer = PlaybackPreparer(application as MainApplication, apiSource, player,
                DefaultDataSourceFactory(this), icyData, mediaSession) { metadata, mediaId ->
            Log.i("MusicService", "Now playing $mediaId: ${metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE)}")
        }
        MediaSessionConnector(mediaSession).apply {
            setPlayer(player)
            setPlaybackPreparer(preparer)
        }
    }

    override fun onDestroy() {
        preparer.pollingChannel?.cancel()
        scope.cancel()
        mediaSession.release()
        player.release()
        super.onDestroy()
    }

    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot =
            BrowserRoot(ROOT_ID, null)

    override fun onLoadChildren(parentId: String, result: Result<List<MediaItem>>) {
        result.detach()
        apiSource.whenReady { ok -> result.sendResult(if (ok) children(parentId) else null) }
    }

    private fun children(parentId: String): List<MediaItem> {
        val items = if (parentId == ROOT_ID) {
            apiSource.apis.map { it.getRootItem(this) }
        } else {
            apiSource.filter {
                val id = it.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
                id.startsWith("$parentId/") && !id.substringAfter("$parentId/").contains('/')
            }
        }
        return items.map { MediaItem(it.description, it.getLong(FLAGS_KEY).toInt()) }
    }
}
