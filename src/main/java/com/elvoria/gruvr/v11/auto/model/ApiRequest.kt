/*
 * Each browsable section of the media tree is a sealed request object that knows its stream type
 * and root name, builds the section's browsable root entry, and turns feed data into
 * MediaMetadataCompat builders. Callers pass feed objects to fromData as a vararg whose positions
 * matter: index 1 is always the feed object, and on-demand also reads a station icon at index 0
 * and an optional item at index 2. Media ids are path-like, starting with "//" and the root name,
 * with child segments appended after slashes.
 */
package com.elvoria.gruvr.v11.auto.model

import android.content.Context
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaDescriptionCompat.STATUS_NOT_DOWNLOADED
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ARTIST
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_MEDIA_ID
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_MEDIA_URI
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_TITLE
import com.elvoria.gruvr.v11.R
import java.util.Locale

/***
 * Sealed classes let you determine subclasses, of any level of inheritance, known at compile-time,
 * so that the compiler can warn if there is an unmatched case.
 */
sealed class ApiRequest {

  abstract val type: StreamType
  /**
   * Root name without the leading "//" that the ids built by getRootItem and fromData carry.
   */
  abstract val root: String
  abstract fun getRootItem(context: Context): MediaMetadataCompat
  /**
   * Returns an unbuilt builder, so callers can still add or override fields before calling
   * build().
   */
  abstract fun fromData(vararg data: Any?): MediaMetadataCompat.Builder

  /**
   * Now-playing section, a browsable root holding a single playable station entry.
   */
  object NowPlayingApi : ApiRequest() {
    override val type: StreamType = StreamType.NowPlayingFeed
    override val root: String
      get() = "__NOWPLAYING__"
    /**
     * The title comes from a string resource, which is why a Context is needed.
     */
    override fun getRootItem(context: Context): MediaMetadataCompat {
      val bldr = MediaMetadataCompat.Builder().apply {
        putString(METADATA_KEY_MEDIA_ID, "//__NOWPLAYING__")
        putString(METADATA_KEY_TITLE, context.getString(R.string.now_playing_title))
        // Flags are stored under a custom long key, and FLAG_BROWSABLE marks the entry as a folder
        // to open rather than an item to play.
        putLong("com.example.android.uamp.media.METADATA_KEY_UAMP_FLAGS", MediaItem.FLAG_BROWSABLE.toLong())
      }
      return bldr.build()
    }

    /**
     * Build metadata for now playing items.
     */
    override fun fromData(vararg data: Any?): MediaMetadataCompat.Builder {
      // Only index 1 is read, so fewer than two arguments throws ArrayIndexOutOfBoundsException
      // and a value that is not a NowPlaying throws ClassCastException.
      val nowPlaying = data[1] as NowPlaying

      // To make things easier for *displaying* these, set the display properties as well.
      return MediaMetadataCompat.Builder()
              .putString(METADATA_KEY_MEDIA_ID, "//__NOWPLAYING__/__STATION__")
              .putString(METADATA_KEY_TITLE, nowPlaying.title)
              .putString(METADATA_KEY_ARTIST, nowPlaying.artist)
              .putString(METADATA_KEY_ALBUM_ART_URI, nowPlaying.album_art)
              .putLong("com.example.android.uamp.media.METADATA_KEY_UAMP_FLAGS", MediaItem.FLAG_PLAYABLE.toLong())
              .putString(METADATA_KEY_DISPLAY_TITLE, nowPlaying.title)
              .putString(METADATA_KEY_DISPLAY_SUBTITLE, nowPlaying.artist)
              .putString(
                      METADATA_KEY_DISPLAY_SUBTITLE,
                      when (nowPlaying.album_name.isNullOrEmpty()) {
                        // This second DISPLAY_SUBTITLE value replaces the one set just above, and
                        // a null or empty album leaves only the artist.
                        true -> nowPlaying.artist
                        // Example: artist "A" with album "live set" gives "A - LIVE SET", with
                        // uppercasing done in the device's default locale.
                        false -> "${nowPlaying.artist} - ${nowPlaying.album_name.toUpperCase(Locale.getDefault())}"
                      }
              )
              .putString(METADATA_KEY_MEDIA_URI, nowPlaying.stream_url)
              .putLong(METADATA_KEY_DOWNLOAD_STATUS, STATUS_NOT_DOWNLOADED)
    }
  }

  object OnDemandApi : ApiRequest() {
    override val type: StreamType = StreamType.OnDemandStreams
    override val root: String
      get() = "__ONDEMAND__"

    override fun getRootItem(context: Context): MediaMetadataCompat {
      val bldr = MediaMetadataCompat.Builder().apply {
        putString(METADATA_KEY_MEDIA_ID, "//__ONDEMAND__")
        putString(METADATA_KEY_TITLE, context.getString(R.string.ondemand_title))
        putLong("com.example.android.uamp.media.METADATA_KEY_UAMP_FLAGS", MediaItem.FLAG_BROWSABLE.toLong())
      }
      return bldr.build()
    }

    /**
     * data[0] is the station icon, used when the stream has no icon of its own, and data[1] is the
     * stream. Exactly two arguments build the stream entry, and any other count reads data[2] as
     * an item, so one argument fails on the index.
     */
    override fun fromData(vararg data: Any?): MediaMetadataCompat.Builder {
      val stream = data[1] as OnDemandStream
      return when(data.size) {
        // Example: fromData(icon, stream) gives id "//__ONDEMAND__/<id>", while fromData(icon,
        // stream, item) gives "//__ONDEMAND__/<id>/<guid>".
        2 -> fromDataStream(stream, data[0] as String)
        else -> {
          val item = data[2] as OnDemandStreamItem
          fromDataStreamAndItem(stream, item, data[0] as String)
        }
      }
    }
    /**
     * Builds a playable leaf for one item under its stream. The artist is the item's first
     * author's name, or null when authors is null or empty.
     */
    private fun fromDataStreamAndItem(
            onDemandStream: OnDemandStream,
            onDemandStreamItem: OnDemandStreamItem,
            stationIcon: String
    ): MediaMetadataCompat.Builder {
      return MediaMetadataCompat.Builder()
              .putString(
                      METADATA_KEY_MEDIA_ID,
                      "//__ONDEMAND__/${onDemandStream.id}/${onDemandStreamItem.guid}"
              )
              .putString(METADATA_KEY_ARTIST, onDemandStreamItem.authors?.firstOrNull()?.name)
              .putString(METADATA_KEY_ALBUM_ART_URI, onDemandStream.icon)
              .putLong("com.example.android.uamp.media.METADATA_KEY_UAMP_FLAGS", MediaItem.FLAG_PLAYABLE.toLong())
              .putString(METADATA_KEY_DISPLAY_TITLE, onDemandStreamItem.title)
              .putString(METADATA_KEY_TITLE, onDemandStreamItem.title)
              .putString(METADATA_KEY_DISPLAY_SUBTITLE, onDemandStream.menu_name)
              .putString(METADATA_KEY_MEDIA_URI, onDemandStreamItem.media_url)
              .putLong(METADATA_KEY_DOWNLOAD_STATUS, STATUS_NOT_DOWNLOADED).also {
                // Runs after the stream icon was stored above, so an empty stream icon is replaced
                // by the station icon.
                if (onDemandStream.icon.isEmpty()) { it.putString(METADATA_KEY_ALBUM_ART_URI, stationIcon)}
              }
    }
    /**
     * The items list decides the entry's kind: a non-null list makes a browsable folder of items,
     * and a null list makes the stream itself playable through android_url.
     */
    private fun fromDataStream(onDemandStream: OnDemandStream, stationIcon: String): MediaMetadataCompat.Builder {
      return MediaMetadataCompat.Builder()
              .putString(METADATA_KEY_MEDIA_ID, "//__ONDEMAND__/${onDemandStream.id}")
              .putString(METADATA_KEY_ARTIST, onDemandStream.np_name)
              .putString(METADATA_KEY_ALBUM_ART_URI, onDemandStream.icon)
              .putString(METADATA_KEY_DISPLAY_TITLE, onDemandStream.menu_name)
              .putString(METADATA_KEY_MEDIA_URI, onDemandStream.android_url).also {
                // The subtitle is the first item's first author name when present and non-empty,
                // else menu_subtitle. For example, a first item authored by "Ann" gives "Ann".
                if (onDemandStream.items != null) {
                  it.putString(
                          METADATA_KEY_DISPLAY_SUBTITLE,
                          when (onDemandStream.items.firstOrNull()?.authors?.firstOrNull()?.name.isNullOrEmpty()) {
                            true -> onDemandStream.menu_subtitle
                            // first() cannot throw here, because the condition above proved that a
                            // first item and a first author exist.
                            false -> onDemandStream.items.first().authors?.first()?.name
                          }
                  ).also { _ ->
                    it.putLong("com.example.android.uamp.media.METADATA_KEY_UAMP_FLAGS", MediaItem.FLAG_BROWSABLE.toLong())
                  }
                } else {
                  // An empty but non-null items list still takes the browsable branch, so only a
                  // null list reaches here.
                  it.putString(
                          METADATA_KEY_DISPLAY_SUBTITLE,
                          onDemandStream.menu_subtitle
                  ).also { _ ->
                    it.putLong("com.example.android.uamp.media.METADATA_KEY_UAMP_FLAGS", MediaItem.FLAG_PLAYABLE.toLong())
                  }
                }
              }
              .putLong(METADATA_KEY_DOWNLOAD_STATUS, STATUS_NOT_DOWNLOADED).also {
                if (onDemandStream.icon.isEmpty()) { it.putString(METADATA_KEY_ALBUM_ART_URI, stationIcon)}
              }
    }
  }
}
