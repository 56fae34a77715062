/*
 * Adapts one ExoPlayer instance to the AdPlayer interface: it plays a queue of ad creatives and
 * turns ExoPlayer's playback, load, metadata, audio and video callbacks into AdPlayer.Listener
 * events. Creatives live in two parallel lists, the playlist of Asset records and a
 * ConcatenatingMediaSource, whose indices match ExoPlayer window indices, while playingIndex
 * tracks the current one. With enqueueEnabledHint, enqueue builds the queue and prepares the
 * player when the first item arrives; otherwise load replaces the queue with a single creative.
 * The status field and the seekInProgress flag decide which transitions are reported, so buffering
 * caused by preparation or skips stays silent.
 */
package com.obleno.streamingsample

import android.content.Context
import android.net.Uri
import android.view.Surface
import com.ad.core.adBaseManager.AdPlayer
import com.ad.core.cache.CacheManager
import com.ad.core.macro.PlayerCapabilities
import com.ad.core.macro.PlayerState
import com.ad.core.video.AdVideoState
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Player.DISCONTINUITY_REASON_AUTO_TRANSITION
import com.google.android.exoplayer2.Player.DISCONTINUITY_REASON_SEEK
import com.google.android.exoplayer2.Player.STATE_BUFFERING
import com.google.android.exoplayer2.Player.STATE_ENDED
import com.google.android.exoplayer2.Player.STATE_IDLE
import com.google.android.exoplayer2.Player.STATE_READY
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.audio.AudioListener
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.MetadataOutput
import com.google.android.exoplayer2.metadata.emsg.EventMessage
import com.google.android.exoplayer2.metadata.icy.IcyInfo
import com.google.android.exoplayer2.metadata.id3.ApicFrame
import com.google.android.exoplayer2.metadata.id3.CommentFrame
import com.google.android.exoplayer2.metadata.id3.GeobFrame
import com.google.android.exoplayer2.metadata.id3.Id3Frame
import com.google.android.exoplayer2.metadata.id3.PrivFrame
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame
import com.google.android.exoplayer2.metadata.id3.UrlLinkFrame
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.source.MediaLoadData
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.RawResourceDataSource
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoListener
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Registers itself for every listener kind in init; cleanup is the matching teardown that detaches
 * them and releases the player.
 */
class ExternalAdPlayer(val context: Context) : AdPlayer, Player.EventListener, AnalyticsListener,  CacheManager.Listener,
  AudioListener, MetadataOutput, VideoListener {
  override val name = "ExternalExoPlayer"
  override val version = "1.23.456"
  override val playerCapabilities: MutableList<PlayerCapabilities> = mutableListOf(
      PlayerCapabilities.SKIP,
      PlayerCapabilities.MUTE,
      PlayerCapabilities.FULLSCREEN
    )
  override var cacheAssetsHint = true
  override var enqueueEnabledHint = true
  override val isBufferingWhilePaused = true
  /**
   * Built fresh on each read: FULLSCREEN only when setVideoState last passed FULLSCREEN, and MUTED
   * only for a volume of exactly 0f, so 0.01f yields no MUTED.
   */
  override val playerState: MutableList<PlayerState>
    get() {
      val state: MutableList<PlayerState> = ArrayList()
      if (adVideoState == AdVideoState.FULLSCREEN) state.add(PlayerState.FULLSCREEN)
      if (volume == 0f) state.add(PlayerState.MUTED)
      return state
    }

  /**
   * No local copy is kept; reads and writes go straight to the ExoPlayer volume.
   */
  override var volume: Float
    get() = player.volume
    set(value) {
      player.volume = value
    }
  /**
   * In seconds, from ExoPlayer's milliseconds; null until the first READY state and again after
   * reset, and refreshed on each track change in onPositionDiscontinuity.
   */
  override var duration: Double? = null
    private set
  /**
   * ExoPlayer's millisecond position divided by 1000, e.g. 2500 ms gives 2.5.
   */
  override val currentTime: Double
    get() = player.currentPosition.toDouble() / 1000
  /**
   * Last state reported to listeners; onPlayerStateChanged compares against it so each play,
   * pause, resume or end is reported only once per transition.
   */
  private var status: AdPlayer.Status = AdPlayer.Status.INITIALIZED
  /**
   * True while the player prepares or skips on its own; the next BUFFERING is then not reported,
   * and the following READY clears the flag instead of sending onBufferingFinished.
   */
  private var seekInProgress = false
  private var adVideoState: AdVideoState? = null
  /**
   * Weak references let a listener that nothing else holds be collected; the concurrent queue
   * allows removal while iterating.
   */
  private var listenerList = ConcurrentLinkedQueue<WeakReference<AdPlayer.Listener>>()
  private val player: SimpleExoPlayer = SimpleExoPlayer.Builder(context).build()
  /**
   * Holds the same creatives as playlist at the same indices; every insert and removal touches
   * both.
   */
  private val mediaSources = ConcatenatingMediaSource()
  private val playlist = CopyOnWriteArrayList<Asset>()
  /**
   * -1 means nothing is prepared; otherwise the window index of the creative being played.
   */
  private var playingIndex = -1

  init {
    // ExoPlayer then only logs, instead of throwing, when it is called from a thread other than
    // its own.
    player.setThrowsWhenUsingWrongThread(false)
    player.addListener(this)
    player.addMetadataOutput(this)
    player.addAudioListener(this)
    player.addAnalyticsListener(this)
    player.addVideoListener(this)
  }

  fun cleanup() {
    player.removeVideoListener(this)
    player.removeAnalyticsListener(this)
    player.removeAudioListener(this)
    player.removeMetadataOutput(this)
    player.removeListener(this)
    player.release()
  }

  override fun toString() = "$name (name = $name, version = $version)"

  /**
   * Acts only when enqueueing is off, replacing whatever was queued with this one creative.
   * playWhenReady is read before reset clears it, so a player that was playing starts the new
   * creative as soon as it is prepared.
   */
  override fun load(creativeUrlString: String) {
    if (!enqueueEnabledHint) {
      val isExoPlaying = player.playWhenReady
      reset()
      player.playWhenReady = isExoPlaying
      playlist.add(Asset(creativeUrlString, AssetState.INITIALIZED))
      val mediaSource = buildMediaSource(creativeUrlString)
      mediaSources.addMediaSource(mediaSource)
      playingIndex = 0
      // Preparation passes through BUFFERING and READY; the flag keeps them from being reported as
      // buffering events.
      seekInProgress = true
      player.prepare(mediaSources)
    }
  }

  /**
   * The tag is set to the full URL so dequeue and onLoadError can later identify the source by it.
   */
  private fun buildMediaSource(urlString: String): MediaSource {
    val uri = Uri.parse(urlString)
    // The query is removed only for type inference, so a path ending in .m3u8 followed by a query
    // is still seen as HLS; the source itself loads the full uri.
    val uriString = Uri.parse(urlString).buildUpon().clearQuery().build()
    // This scheme is read from app resources through RawResourceDataSource, with no HTTP and no
    // cache.
    if (urlString.startsWith("rawresource://", ignoreCase = true)) {
      return ProgressiveMediaSource.Factory(object : DataSource.Factory {
        override fun createDataSource() = RawResourceDataSource(context)
      }).setTag(urlString).createMediaSource(uri)
    }
    val userAgent = "ArtemisKotlin"
    val dataSourceFactory = DefaultHttpDataSourceFactory(userAgent)
    // DASH, SmoothStreaming and HLS never use the cache; only progressive files go through
    // CacheManager's factory when cacheAssetsHint is on.
    return when (Util.inferContentType(uriString)) {
      C.TYPE_DASH -> DashMediaSource.Factory(dataSourceFactory).setTag(urlString).createMediaSource(uri)
      C.TYPE_SS -> SsMediaSource.Factory(dataSourceFactory).setTag(urlString).createMediaSource(uri)
      C.TYPE_HLS -> HlsMediaSource.Factory(dataSourceFactory).setTag(urlString).createMediaSource(uri)
      else -> if (cacheAssetsHint) {
          ProgressiveMediaSource.Factory(CacheManager.getCacheDataSourceFactory(dataSourceFactory)!!).setTag(urlString).createMediaSource(uri)
        } else {
          ProgressiveMediaSource.Factory(dataSourceFactory).setTag(urlString).createMediaSource(uri)
        }
    }
  }

  override fun play() {
    // Every pending cache download is cancelled before playback starts, whichever asset it belongs
    // to.
    if (cacheAssetsHint) CacheManager.cancelAllDownloads()
    player.playWhenReady = true
  }

  override fun pause() {
    player.playWhenReady = false
  }

  /**
   * stop(true) also drops the player's timeline and position; the local lists and indices are
   * cleared to match, so the next enqueue starts again at index 0.
   */
  override fun reset() {
    player.stop(true)
    player.playWhenReady = false
    status = AdPlayer.Status.INITIALIZED
    duration = null
    mediaSources.clear()
    playlist.clear()
    playingIndex = -1
    seekInProgress = false
  }

  /**
   * Skips the current creative by seeking to the start of the next window; the resulting seek
   * discontinuity reports onSeekToTrackEnd and advances playingIndex. On the last item there is no
   * next window, so seekTo throws, and the catch sends onSeekToTrackEnd itself and marks FINISHED,
   * once.
   */
  override fun seekToTrackEnd() {
    try {
      seekInProgress = true
      player.seekTo(playingIndex + 1, 0)
    } catch (exception: Exception) {
      seekInProgress = false
      if (status != AdPlayer.Status.FINISHED) {
        status = AdPlayer.Status.FINISHED
        for (weakRef in listenerList) weakRef.get()?.onSeekToTrackEnd(playingIndex)
      }
    }
  }

  /**
   * Caching is requested for any non-raw URL even when enqueueing is off. index may equal
   * playlist.size to append; anything outside 0..size is ignored. Example: playing index 1 of [A,
   * B, C], inserting X at 0 gives [X, A, B, C] and moves playingIndex to 2, still B.
   */
  override fun enqueue(creativeUrlString: String, index: Int) {
    if (cacheAssetsHint && !creativeUrlString.startsWith("rawresource://", ignoreCase = true)) {
      CacheManager.addAssetToCache(creativeUrlString, this)
    }
    if (enqueueEnabledHint) {
      if (index < 0 || index > playlist.size) return
      playlist.add(index, Asset(creativeUrlString, AssetState.INITIALIZED))
      val mediaSourceToAdd = buildMediaSource(creativeUrlString)
      mediaSources.addMediaSource(index, mediaSourceToAdd)
      if (playingIndex >= index) playingIndex += 1
      // Only the first source starts preparation; later additions extend the already prepared
      // concatenated source.
      if (mediaSources.size == 1) {
        playingIndex = 0
        seekInProgress = true
        player.prepare(mediaSources)
      }
    }
  }

  /**
   * The cache entry is found through the URL stored as the source tag. playingIndex moves down
   * when the removed item is at or before it, e.g. removing 0 while playing 2 gives 1.
   */
  override fun dequeue(index: Int) {
    if (index < 0 || index >= playlist.size) return
    if (cacheAssetsHint) {
      val mediaSourceToRemove = mediaSources.getMediaSource(index)
      val assetUriString = mediaSourceToRemove.tag.toString()
      if (!assetUriString.startsWith("rawresource://", ignoreCase = true)) {
        CacheManager.removeAssetFromCache(assetUriString)
      }
    }
    playlist.removeAt(index)
    mediaSources.removeMediaSource(index)
    if (playingIndex >= index) playingIndex -= 1
  }

  override fun status() = status

  override fun setVideoSurface(surface: Surface) {
    player.setVideoSurface(surface)
  }

  override fun clearVideoSurface(surface: Surface) {
    player.clearVideoSurface(surface)
  }

  override fun setVideoState(videoState: AdVideoState?) {
    adVideoState = videoState
  }

  /**
   * Dead references are pruned first; a listener equal to one already held is not added twice.
   */
  override fun addListener(listener: AdPlayer.Listener) {
    cleanupNullsInListenerList()
    for (weakRef in listenerList) if (weakRef.get() == listener) return
    listenerList.add(WeakReference(listener))
  }

  override fun removeListener(listener: AdPlayer.Listener) {
    cleanupNullsInListenerList()
    for (weakRef in listenerList) {
      if (weakRef.get() == listener) {
        listenerList.remove(weakRef)
        return
      }
    }
  }

  /**
   * The concurrent queue's iterator tolerates removal of entries during the loop.
   */
  private fun cleanupNullsInListenerList() {
    for (weakRef in listenerList) if (weakRef.get() == null) listenerList.remove(weakRef)
  }

  override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
    when (playbackState) {
      STATE_IDLE -> status = AdPlayer.Status.INITIALIZED
      // BUFFERING with nothing queued (playingIndex -1) leaves status unchanged.
      STATE_BUFFERING -> if (playingIndex >= 0) {
        status = AdPlayer.Status.BUFFERING
        if (!seekInProgress) for (weakRef in listenerList) weakRef.get()?.onBuffering()
      }

      STATE_READY -> {
        // Set only while null; later tracks update it in onPositionDiscontinuity.
        if (duration == null) duration = player.duration.toDouble() / 1000
        if (status == AdPlayer.Status.BUFFERING) {
          status = AdPlayer.Status.BUFFERING_FINISHED
          if (seekInProgress) {
            seekInProgress = false
          } else {
            for (weakRef in listenerList) weakRef.get()?.onBufferingFinished()
          }
        }
        // With playWhenReady, coming from PAUSED is a resume; any other previous status is a fresh
        // start, which first closes the loading cycle of the current asset and then sends onPlay.
        if (playWhenReady) {
          if (status != AdPlayer.Status.PLAYING) {
            val previousStatus = status
            status = AdPlayer.Status.PLAYING
            if (previousStatus == AdPlayer.Status.PAUSED) {
              for (weakRef in listenerList) weakRef.get()?.onResume()
            } else {
              loadCompleted(playingIndex)
              for (weakRef in listenerList) weakRef.get()?.onPlay()
            }
          }
        } else if (status == AdPlayer.Status.PLAYING) {
          status = AdPlayer.Status.PAUSED
          for (weakRef in listenerList) weakRef.get()?.onPause()
        }
      }

      // When a track ends with playWhenReady still true, only that flag is cleared; the callback
      // that follows, ENDED with playWhenReady false, then marks FINISHED and sends onEnded once.
      STATE_ENDED -> if (playWhenReady) {
          player.playWhenReady = false
        } else if (status != AdPlayer.Status.FINISHED) {
          status = AdPlayer.Status.FINISHED
          for (weakRef in listenerList) weakRef.get()?.onEnded()
        }
    }
  }

  /**
   * Any playback error marks the player FAILED and sends the ExoPlayer message with a fixed
   * prefix.
   */
  override fun onPlayerError(error: ExoPlaybackException) {
    status = AdPlayer.Status.FAILED
    val errorMessage = "Something went wrong with external exoplayer: ${error.message}"
    for (weakRef in listenerList) weakRef.get()?.onError(errorMessage)
  }

  /**
   * Each seek or automatic transition counts as moving one item ahead. A seek sends
   * onSeekToTrackEnd with the index before advancing; an automatic transition sends onTrackChanged
   * with the new index. Other reasons change nothing.
   */
  override fun onPositionDiscontinuity(reason: Int) {
    val trackChanged = when (reason) {
      DISCONTINUITY_REASON_SEEK -> {
        for (weakRef in listenerList) weakRef.get()?.onSeekToTrackEnd(playingIndex)
        playingIndex += 1
        duration = player.duration.toDouble() / 1000
        true
      }

      DISCONTINUITY_REASON_AUTO_TRANSITION -> {
        playingIndex += 1
        duration = player.duration.toDouble() / 1000
        for (weakRef in listenerList) weakRef.get()?.onTrackChanged(playingIndex)
        true
      }

      else -> false
    }
    // The cache download of the item just left is cancelled; the range check covers the first item
    // and a queue shortened by dequeue.
    if (trackChanged && cacheAssetsHint && playingIndex - 1 in 0 until mediaSources.size) {
      CacheManager.cancelDownload(mediaSources.getMediaSource(playingIndex - 1).tag.toString())
    }
  }

  /**
   * Flattens each metadata entry into key/value items and sends one onMetadata call per Metadata
   * object, even when the list stays empty.
   */
  override fun onMetadata(metadata: Metadata) {
    val metadataList = mutableListOf<AdPlayer.MetadataItem>()
    for (i in 0 until metadata.length()) {
      val entry = metadata.get(i)
      when {
        entry is IcyInfo -> {
          if (entry.title != null) {
            metadataList.add(AdPlayer.MetadataItem("title", entry.title ?: ""))
          }
          if (entry.url != null) {
            metadataList.add(AdPlayer.MetadataItem("url", entry.url ?: ""))
          }
        }

        entry is TextInformationFrame -> {
          if (!entry.value.isNullOrEmpty()) {
            metadataList.add(AdPlayer.MetadataItem("value", entry.value))
          }
          if (!entry.description.isNullOrEmpty()) {
            metadataList.add(AdPlayer.MetadataItem("description", entry.description.toString()))
          }
        }

        // The specific ID3 frame types must come before the generic Id3Frame branch, since when
        // takes the first matching branch.
        entry is UrlLinkFrame || entry is PrivFrame || entry is GeobFrame -> {}
        entry is ApicFrame -> {
          if (!entry.description.isNullOrEmpty()) {
            metadataList.add(AdPlayer.MetadataItem("description", entry.description.toString()))
          }
          if (!entry.mimeType.isNullOrEmpty()) {
            metadataList.add(AdPlayer.MetadataItem("mimeType", entry.mimeType.toString()))
          }
        }

        entry is CommentFrame -> {
          if (!entry.text.isNullOrEmpty()) {
            metadataList.add(AdPlayer.MetadataItem("text", entry.text))
          }
        }

        entry is Id3Frame -> {}
        entry is EventMessage -> {}
      }
    }
    for (weakRef in listenerList) weakRef.get()?.onMetadata(metadataList)
  }

  /**
   * onLoading is sent only the first time an asset starts loading (NONE to LOADING), so a stream
   * that loads many segments reports once. The index is passed only in enqueue mode, null
   * otherwise.
   */
  override fun onLoadStarted(
    eventTime: AnalyticsListener.EventTime,
    loadEventInfo: LoadEventInfo,
    mediaLoadData: MediaLoadData
  ) {
    val windowIndex = eventTime.windowIndex
    if (windowIndex in 0 until playlist.size) {
      val asset = playlist[windowIndex]
      asset.assetState = AssetState.LOADING
      if (asset.lastLoadingCallbackSent == LastLoadingCallbackSent.NONE) {
        asset.lastLoadingCallbackSent = LastLoadingCallbackSent.LOADING
        val indexToPass = if (enqueueEnabledHint) windowIndex else null
        for (weakRef in listenerList) weakRef.get()?.onLoading(indexToPass)
      }
    }
  }

  /**
   * The same completion step also runs when playback of an item starts in onPlayerStateChanged.
   */
  override fun onLoadCompleted(
    eventTime: AnalyticsListener.EventTime,
    loadEventInfo: LoadEventInfo,
    mediaLoadData: MediaLoadData
  ) {
    loadCompleted(eventTime.windowIndex)
  }

  override fun onLoadError(
    eventTime: AnalyticsListener.EventTime,
    loadEventInfo: LoadEventInfo,
    mediaLoadData: MediaLoadData,
    error: IOException,
    wasCanceled: Boolean
  ) {
    val windowIndex = eventTime.windowIndex
    if (windowIndex in 0 until playlist.size) playlist[windowIndex].assetState = AssetState.FAILED
    // drops the failed creative, so that the player goes on with the others, and reports it once; a load that
    // ExoPlayer retries after a transient error (not an error answer from the server) is left to the retry
    if (windowIndex in 0 until mediaSources.size && mediaSources.getMediaSource(windowIndex).tag == loadEventInfo.uri.toString() &&
      (wasCanceled || error is HttpDataSource.InvalidResponseCodeException)) {
      dequeue(windowIndex)
      for (weakRef in listenerList) weakRef.get()?.onError("ExoPlayer failed to load media: ${loadEventInfo.uri} with ${error.message}")
    }
  }

  override fun onLoadCanceled(
    eventTime: AnalyticsListener.EventTime,
    loadEventInfo: LoadEventInfo,
    mediaLoadData: MediaLoadData
  ) {
    val windowIndex = eventTime.windowIndex
    // A canceled load only marks the asset; nothing is reported.
    if (windowIndex in 0 until playlist.size) playlist[windowIndex].assetState = AssetState.CANCELED
  }

  /**
   * Sends onLoadingFinished only after onLoading was sent, moving to LOADING_FINISHED so each
   * asset reports it at most once.
   */
  private fun loadCompleted(index: Int) {
    if (index in 0 until playlist.size) {
      val asset = playlist[index]
      asset.assetState = AssetState.COMPLETED
      if (asset.lastLoadingCallbackSent == LastLoadingCallbackSent.LOADING) {
        asset.lastLoadingCallbackSent = LastLoadingCallbackSent.LOADING_FINISHED
        val indexToPass = if (enqueueEnabledHint) index else null
        for (weakRef in listenerList) weakRef.get()?.onLoadingFinished(indexToPass)
      }
    }
  }

  /**
   * A failed cache download marks the whole player FAILED; the message falls back to one naming
   * the asset URI when the error has none.
   */
  override fun onDownloadFailed(assetUri: String, error: Error) {
    status = AdPlayer.Status.FAILED
    for (weakRef in listenerList) weakRef.get()?.onError(error.localizedMessage ?: "Download Failed for $assetUri")
  }

  override fun onDownloadStarted(assetUri: String) {}

  override fun onDownloadCompleted(assetUri: String) {}

  override fun onVolumeChanged(volume: Float) {
    for (weakRef in listenerList) weakRef.get()?.onVolumeChanged(volume)
  }

  /**
   * Width and height are forwarded; rotation and pixel aspect ratio are dropped.
   */
  override fun onVideoSizeChanged(
    width: Int,
    height: Int,
    unappliedRotationDegrees: Int,
    pixelWidthHeightRatio: Float
  ) {
    for (weakRef in listenerList) weakRef.get()?.onVideoSizeChanged(this, width, height)
  }

  /**
   * Per-asset load outcome, written by the load callbacks.
   */
  private enum class AssetState { INITIALIZED, LOADING, COMPLETED, FAILED, CANCELED }

  /**
   * Which loading callback was last sent for an asset, advancing only NONE, LOADING,
   * LOADING_FINISHED.
   */
  private enum class LastLoadingCallbackSent { NONE, LOADING, LOADING_FINISHED }

  private data class Asset(
    var urlString: String,
    var assetState: AssetState = AssetState.INITIALIZED,
    var lastLoadingCallbackSent: LastLoadingCallbackSent = LastLoadingCallbackSent.NONE
  )

}
