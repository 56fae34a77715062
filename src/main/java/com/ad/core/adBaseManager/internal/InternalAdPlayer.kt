/*
 * Plays a queue of ad creatives through one ExoPlayer instance and reports loading, buffering,
 * playback, error, metadata, volume and video-size events to weakly held listeners. Each URL given
 * to enqueue or load is recorded as an Asset and turned into a MediaSource added to a single
 * ConcatenatingMediaSource, so the asset list and the concatenation move together. removedCount
 * and playingIndex map the player's window indices back to asset positions. ExoPlayer state
 * changes, position discontinuities and analytics load events drive the status field and each
 * asset's state, and the preparing flag keeps the buffering after a prepare or track-end seek from
 * being reported. With cacheAssetsHint set, non-raw-resource URLs go to CacheManager on enqueue,
 * and downloads are cancelled on play and when a track is left.
 */
package com.ad.core.adBaseManager.internal

import android.net.Uri
import android.view.Surface
import com.ad.core.AdRuntime
import com.ad.core.adBaseManager.AdPlayer
import com.ad.core.adBaseManager.AdPlayer.Status
import com.ad.core.cache.CacheManager
import com.ad.core.macro.PlayerCapabilities
import com.ad.core.macro.PlayerState
import com.ad.core.video.AdVideoState
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.audio.AudioListener
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.MetadataOutput
import com.google.android.exoplayer2.metadata.icy.IcyInfo
import com.google.android.exoplayer2.metadata.id3.ApicFrame
import com.google.android.exoplayer2.metadata.id3.CommentFrame
import com.google.android.exoplayer2.metadata.id3.GeobFrame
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
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoListener
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Receives its own player callbacks through the listener interfaces and CacheManager download
 * callbacks, because it passes itself to CacheManager.addAssetToCache.
 */
internal class InternalAdPlayer : AdPlayer, Player.EventListener, AnalyticsListener,
    CacheManager.Listener, AudioListener, MetadataOutput, VideoListener {
    override val playerCapabilities: List<PlayerCapabilities> = listOf(
        PlayerCapabilities.SKIP,
        PlayerCapabilities.MUTE,
        PlayerCapabilities.FULLSCREEN
    )
    /**
     * Read at each media source creation, enqueue, dequeue, play and track change, so changing it
     * mid-queue leaves earlier sources built with the other setting.
     */
    override var cacheAssetsHint = true
    /**
     * When true, enqueue inserts and load does nothing; when false, load replaces the queue,
     * enqueue adds nothing, and loading callbacks get a null index.
     */
    override var enqueueEnabledHint = true
    override val isBufferingWhilePaused = true

    /**
     * AdRuntime.appContext must be set before construction, or the non-null assertion throws.
     */
    private val player: SimpleExoPlayer = SimpleExoPlayer.Builder(AdRuntime.appContext!!).build()
    /**
     * Weak references do not keep listeners alive; cleared ones are pruned on add and remove and
     * skipped when notifying.
     */
    private var listeners = ConcurrentLinkedQueue<WeakReference<AdPlayer.Listener>>()

    /**
     * The one source passed to player.prepare, so the player's window indices are positions in
     * this concatenation.
     */
    private val mediaSources = ConcatenatingMediaSource()
    /**
     * Parallel to mediaSources, but keeps entries whose source was removed after a load error.
     */
    private val assets = CopyOnWriteArrayList<Asset>()
    /**
     * Window index of the current track, or -1 when nothing is queued.
     */
    private var playingIndex = -1

    /**
     * Seconds; null after reset until the first READY state.
     */
    private var _duration: Double? = null
    private var status: Status = Status.INITIALIZED
    // Media sources dropped after a load error; offsets window indices into assets
    private var removedCount = 0
    /**
     * True from a prepare or seekToTrackEnd call until the next READY after buffering; while set,
     * onBuffering and onBufferingFinished are withheld.
     */
    private var preparing = false

    private var videoState: AdVideoState? = null

    /**
     * Milliseconds to seconds, e.g. a position of 2500 gives 2.5.
     */
    override val currentTime: Double
        get() = player.currentPosition.toDouble() / 1000
    override val duration: Double?
        get() = _duration
    override val name: String
        get() = "InternalAdPlayer"
    override val version: String
        get() = "1.1.0"
    override var volume: Float
        get() = player.volume
        set(value) {
            player.volume = value
        }

    init {
        // Calls from a thread other than the player's do not throw.
        player.setThrowsWhenUsingWrongThread(false)
        // Every player callback handled below arrives through these five registrations.
        player.addListener(this)
        player.addMetadataOutput(this)
        player.addAudioListener(this)
        player.addAnalyticsListener(this)
        player.addVideoListener(this)
    }

    /**
     * Picks a data source and media type from the URL and tags each source with the full URL,
     * which dequeue, onLoadError and onPositionDiscontinuity later read back as the tag.
     */
    private fun createMediaSource(creativeUrl: String): MediaSource {
        val uri = Uri.parse(creativeUrl)
        // The query is stripped only for type inference, so ".../ad.m3u8?x=1" is still detected as
        // HLS while the source loads the full uri.
        val cleanUri = uri.buildUpon().clearQuery().build()

        // Check for raw resources first
        if (creativeUrl.startsWith("rawresource://", true)) {
            return ProgressiveMediaSource.Factory(DataSource.Factory { RawResourceDataSource(AdRuntime.appContext!!) })
                .setTag(creativeUrl)
                .createMediaSource(uri)
        }

        // Uses the system http.agent when set and non-empty, otherwise the fixed fallback, which
        // is also used if reading the property throws.
        val userAgent = try {
            System.getProperty("http.agent")?.takeIf { it.isNotEmpty() } ?: "AdSDK"
        } catch (e: Exception) {
            "AdSDK"
        }

        val defaultFactory: DefaultHttpDataSourceFactory =
            DefaultHttpDataSourceFactory(
                userAgent
            )

        // Cache media if feature enabled
        return when (Util.inferContentType(cleanUri)) {
            // DASH, SmoothStreaming and HLS sources are never cached; only the progressive branch
            // can use the cache factory.
            C.TYPE_DASH -> DashMediaSource.Factory(defaultFactory).setTag(creativeUrl)
                .createMediaSource(uri)
            C.TYPE_SS -> SsMediaSource.Factory(defaultFactory).setTag(creativeUrl)
                .createMediaSource(uri)
            C.TYPE_HLS -> HlsMediaSource.Factory(defaultFactory).setTag(creativeUrl)
                .createMediaSource(uri)
            else -> {
                if (cacheAssetsHint) {
                    val cacheDataSourceFactory: CacheDataSourceFactory =
                        CacheManager.getCacheDataSourceFactory(defaultFactory)
                    ProgressiveMediaSource.Factory(cacheDataSourceFactory).setTag(creativeUrl)
                        .createMediaSource(uri)
                } else {
                    ProgressiveMediaSource.Factory(defaultFactory).setTag(creativeUrl)
                        .createMediaSource(uri)
                }
            }
        }
    }

    /**
     * index is an asset position; out-of-range values are ignored.
     */
    override fun dequeue(index: Int) {
        if (index < 0 || index >= assets.size) return
        // the first removedCount assets lost their media sources to load errors
        val sourceIndex = index - removedCount

        // The cache entry is found by the source tag, the URL passed to createMediaSource; a
        // negative sourceIndex has no source and so nothing to uncache.
        if (cacheAssetsHint && sourceIndex >= 0) {
            val tag = mediaSources.getMediaSource(sourceIndex).tag.toString()
            if (!tag.startsWith("rawresource://", true)) {
                CacheManager.removeAssetFromCache(tag)
            }
        }
        assets.removeAt(index)
        // Example with removedCount 1: dequeue(0) gives sourceIndex -1, removes only the asset and
        // lowers removedCount to 0; dequeue(2) removes source 1 and moves playingIndex back if it
        // was 1 or later.
        if (sourceIndex >= 0) mediaSources.removeMediaSource(sourceIndex) else removedCount--
        if (sourceIndex >= 0 && playingIndex >= sourceIndex) playingIndex--
    }

    /**
     * Caching starts before the enqueue checks, so it runs even when the asset itself is not
     * added.
     */
    override fun enqueue(creativeUrlString: String, index: Int) {
        if (cacheAssetsHint && !creativeUrlString.startsWith(
                "rawresource://",
                true
            )
        ) {
            CacheManager.addAssetToCache(creativeUrlString, this)
        }

        // index may equal assets.size to append; the same index is used for both the asset list
        // and the concatenation.
        if (enqueueEnabledHint && index in 0..assets.size) {
            assets.add(index, Asset(creativeUrlString, AssetState.INITIALIZED, LoadingCallbackState.NONE))
            val mediaSource = createMediaSource(creativeUrlString)
            mediaSources.addMediaSource(index, mediaSource)
            // Keeps playingIndex naming the same source, e.g. playing 1 and inserting at 0 gives
            // 2.
            if (playingIndex >= index) playingIndex++
            if (mediaSources.size == 1) {
                // Only the first source in an empty concatenation triggers prepare; later sources
                // join the prepared concatenation.
                playingIndex = 0
                preparing = true
                player.prepare(mediaSources)
            }
        }
    }

    /**
     * Built fresh on each read; always ends with FOREGROUND or BACKGROUND, depending on whether
     * AdRuntime reports an active module.
     */
    override val playerState: List<PlayerState> get() {
        val playerState = mutableListOf<PlayerState>()
        if (videoState == AdVideoState.FULLSCREEN) {
            playerState.add(PlayerState.FULLSCREEN)
        }
        // Muted means a volume of exactly zero.
        if (player.volume == 0F) {
            playerState.add(PlayerState.MUTED)
        }
        playerState.add(
            if (AdRuntime.instance.isAnyModuleActive()) PlayerState.FOREGROUND else PlayerState.BACKGROUND)

        return playerState
    }

    /**
     * Replaces the whole queue with a single asset, and only when enqueueing is disabled.
     */
    override fun load(creativeUrlString: String) {
        if (!enqueueEnabledHint) {
            // Store previous playWhenReady state
            val previousReadyState = player.playWhenReady

            reset()

            // Preserve playWhenReady state
            player.playWhenReady = previousReadyState

            assets.add(Asset(creativeUrlString, AssetState.INITIALIZED, LoadingCallbackState.NONE))
            val mediaSource = createMediaSource(creativeUrlString)
            mediaSources.addMediaSource(mediaSource)
            playingIndex = 0
            preparing = true
            player.prepare(mediaSources)
        }
    }

    /**
     * windowIndex is a position in mediaSources; adding removedCount gives the asset position. The
     * asset is marked FAILED for every error reaching here, even when its source is kept.
     */
    override fun onLoadError(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
        error: IOException,
        wasCanceled: Boolean
    ) {
        val index = eventTime?.windowIndex
        if (index != null && index >= 0 && index + removedCount < assets.size) {
            assets[index + removedCount].state = AssetState.FAILED
            if (index >= 0 && index < mediaSources.size) {
                val mediaSource = mediaSources.getMediaSource(index)
                val tag: Any? = mediaSource.tag
                val eventInfoTag: Any? = loadEventInfo?.uri?.toString()
                // a load that ExoPlayer retries after a transient error (not an error answer) is left to the retry
                if (tag == eventInfoTag && (wasCanceled || error is HttpDataSource.InvalidResponseCodeException)) {
                    // Removing the source shifts later windows down by one; removedCount grows
                    // only in enqueue mode to keep the asset mapping.
                    mediaSources.removeMediaSource(index)
                    if (enqueueEnabledHint) {
                        removedCount++
                    }
                    val errorMessage =
                        "ExoPlayer failed to load media: ${loadEventInfo?.uri?.toString()} with ${error?.message}"
                    for (listenerReference in listeners) {
                        listenerReference.get()?.onError(errorMessage)
                    }
                }
            }
        }
    }

    /**
     * Sends onLoading at most once per asset, guarded by lastLoadingCallbackSent; the index
     * reported is the asset position in enqueue mode and null otherwise.
     */
    override fun onLoadStarted(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData
    ) {
        val index = eventTime?.windowIndex
        if (index != null && index >= 0 && index < assets.size) {
            val asset = assets[index + removedCount]
            asset.state = AssetState.LOADING
            if (asset.lastLoadingCallbackSent == LoadingCallbackState.NONE) {
                asset.lastLoadingCallbackSent = LoadingCallbackState.LOADING
                val realIndex = if (enqueueEnabledHint) index + removedCount else null
                for (listenerReference in listeners) {
                    listenerReference.get()?.onLoading(realIndex)
                }
            }
        }
    }

    /**
     * Any playback error marks the player FAILED and sends the full stack trace text to every
     * listener.
     */
    override fun onPlayerError(error: ExoPlaybackException) {
        status = Status.FAILED
        val stackTrace = StringWriter().use { stringWriter ->
            PrintWriter(stringWriter).use { printWriter ->
                error?.printStackTrace(printWriter)
                stringWriter.toString()
            }
        }
        val errorMessage = "Something went wrong with acmeads ad player: $stackTrace"
        for (listenerReference in listeners) {
            listenerReference.get()?.onError(errorMessage)
        }
    }

    /**
     * An automatic transition means the player moved to the next window; any seek is also treated
     * as moving to the next track. On a seek, listeners get the old index before the increment,
     * and on a transition the new index after it.
     */
    override fun onPositionDiscontinuity(reason: Int) {
        val positionDiscontinuity = when (reason) {
            Player.DISCONTINUITY_REASON_AUTO_TRANSITION -> {
                playingIndex++
                _duration = player.duration.toDouble() / 1000
                listeners.forEach { listenerReference ->
                    listenerReference.get()?.onTrackChanged(playingIndex)
                }
                true
            }
            Player.DISCONTINUITY_REASON_SEEK -> {
                listeners.forEach { listenerReference ->
                    listenerReference.get()?.onSeekToTrackEnd(playingIndex)
                }
                playingIndex++
                _duration = player.duration.toDouble() / 1000
                true
            }
            else -> {
                false
            }
        }
        // After advancing, the download of the track just left is cancelled by its tag, once
        // playingIndex - 1 is checked to be a valid source position.
        if (cacheAssetsHint && positionDiscontinuity && playingIndex - 1 in 0 until mediaSources.size) {
            CacheManager.cancelDownload(mediaSources.getMediaSource(playingIndex - 1).tag.toString())
        }
    }

    /**
     * Starting playback cancels every pending cache download, including prefetches of queued
     * creatives.
     */
    override fun play() {
        if (cacheAssetsHint) {
            CacheManager.cancelAllDownloads()
        }
        player.playWhenReady = true
    }

    /**
     * Takes an asset position, not a window index; sends onLoadingFinished only after onLoading
     * was sent, so each asset gets at most one of each.
     */
    private fun notifyLoadingFinished(index: Int) {
        if (index >= 0 && index < assets.size) {
            val asset = assets[index]
            asset.state = AssetState.COMPLETED
            if (asset.lastLoadingCallbackSent == LoadingCallbackState.LOADING) {
                asset.lastLoadingCallbackSent = LoadingCallbackState.LOADING_FINISHED
                val realIndex: Int? = if (enqueueEnabledHint) index else null
                for (listenerReference in listeners) {
                    listenerReference.get()?.onLoadingFinished(realIndex)
                }
            }
        }
    }

    override fun onDownloadStarted(assetUri: String) {
        /* no-op */
    }

    /**
     * Any cache download failure marks the player FAILED, even for an asset that is not playing.
     */
    override fun onDownloadFailed(assetUri: String, error: Error) {
        status = Status.FAILED
        for (listenerReference in listeners) {
            val listener = listenerReference.get()
            if (listener != null) {
                val errorMessage = error.localizedMessage ?: "Download Failed for $assetUri"
                listener.onError(errorMessage)
            }
        }
    }

    override fun onDownloadCompleted(assetUri: String) {
        /* no-op */
    }

    /**
     * Only records the state; no listener is notified.
     */
    override fun onLoadCanceled(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData
    ) {
        val index = eventTime?.windowIndex
        if (index != null && index >= 0 && index + removedCount < assets.size) {
            val asset = assets[index + removedCount]
            asset.state = AssetState.CANCELED
        }
    }

    override fun onLoadCompleted(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData
    ) {
        // The window index is offset to an asset position before notifying.
        eventTime?.windowIndex?.let { index -> notifyLoadingFinished(index + removedCount) }
    }

    /**
     * Flattens metadata entries into key/value items and sends the list even when empty, so
     * listeners get a call for every metadata event.
     */
    override fun onMetadata(metadata: Metadata) {
        val items: MutableList<AdPlayer.MetadataItem> = ArrayList()
        if (metadata != null) {
            val entryCount = metadata.length()

            for (entryIndex in 0 until entryCount) {
                val entry: Metadata.Entry = metadata[entryIndex]
                when (entry) {
                    is IcyInfo -> {
                        val title = entry.title
                        if (title != null) {
                            items.add(AdPlayer.MetadataItem("title", title))
                        }

                        // An IcyInfo without a url moves on to the next entry, keeping the title
                        // already added.
                        val url = entry.url ?: continue

                        items.add(AdPlayer.MetadataItem("url", url))
                    }
                    is TextInformationFrame -> {
                        val value = entry.value
                        if (value?.isNotEmpty() == true) {
                            items.add(AdPlayer.MetadataItem("value", value))
                        }

                        val description = entry.description
                        // An empty or missing description skips to the next entry after the value
                        // was added.
                        if (description?.isNotEmpty() != true) {
                            continue
                        }

                        items.add(AdPlayer.MetadataItem("description", description))
                    }
                    is UrlLinkFrame -> {
                    }
                    is PrivFrame -> {
                    }
                    is GeobFrame -> {
                    }
                    is ApicFrame -> {
                        // Apic frames yield description and mimeType, each only when non-empty;
                        // URL link, private, GEOB and other entries add nothing.
                        val description = entry.description

                        if (description?.isNotEmpty() == true) {
                            items.add(AdPlayer.MetadataItem("description", description))
                        }

                        val mimeType = entry.mimeType

                        if (mimeType?.isNotEmpty() != true) {
                            continue
                        }

                        items.add(AdPlayer.MetadataItem("mimeType", mimeType))
                    }
                    is CommentFrame -> {
                        val text = entry.text

                        if (text?.isNotEmpty() != true) {
                            continue
                        }

                        items.add(AdPlayer.MetadataItem("text", text))
                    }
                    else -> {
                    }
                }
            }
        }

        for (listenerReference in listeners) {
            listenerReference.get()?.onMetadata(items)
        }
    }

    /**
     * Maps ExoPlayer playback states onto status and listener callbacks.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        when (playbackState) {
            Player.STATE_IDLE -> {
                status = Status.INITIALIZED
            }
            Player.STATE_BUFFERING -> {
                // Buffering before any source is queued (playingIndex -1) is ignored.
                if (playingIndex >= 0) {
                    status = Status.BUFFERING
                    if (!preparing) {
                        for (listenerReference in listeners) {
                            listenerReference.get()?.onBuffering()
                        }
                    }
                }
            }
            Player.STATE_READY -> {
                // Captured once per reset; later tracks set it in onPositionDiscontinuity.
                if (_duration == null) {
                    _duration = player.duration.toDouble() / 1000
                }
                if (status == Status.BUFFERING) {
                    status = Status.BUFFERING_FINISHED
                    // The first READY after a prepare or seek clears preparing silently, matching
                    // the withheld onBuffering.
                    if (preparing) {
                        preparing = false
                    } else {
                        for (listenerReference in listeners) {
                            listenerReference.get()?.onBufferingFinished()
                        }
                    }
                }
                if (playWhenReady) {
                    // From PAUSED this sends onResume; from any other status it first finishes the
                    // current asset's loading callback, then sends onPlay.
                    if (status != Status.PLAYING) {
                        val previousStatus = status
                        status = Status.PLAYING
                        if (previousStatus == Status.PAUSED) {
                            for (listenerReference in listeners) {
                                listenerReference.get()?.onResume()
                            }
                        } else {
                            notifyLoadingFinished(playingIndex)
                            for (listenerReference in listeners) {
                                listenerReference.get()?.onPlay()
                            }
                        }
                    }
                } else if (status == Status.PLAYING) {
                    status = Status.PAUSED
                    for (listenerReference in listeners) {
                        listenerReference.get()?.onPause()
                    }
                }
            }
            Player.STATE_ENDED -> {
                // With playWhenReady still true, ENDED only clears it; the player then reports
                // ENDED with false, which sets FINISHED and sends onEnded once.
                if (playWhenReady) {
                    player.playWhenReady = false
                } else if (status != Status.FINISHED) {
                    status = Status.FINISHED
                    for (listenerReference in listeners) {
                        listenerReference.get()?.onEnded()
                    }
                }
            }
        }
    }

    /**
     * Cleared references are pruned first; a listener already present by equality is not added
     * twice.
     */
    override fun addListener(listener: AdPlayer.Listener) {
        pruneListeners()
        for (listenerReference in listeners) {
            if (listenerReference.get() == listener) {
                return
            }
        }
        listeners.add(WeakReference(listener))
    }

    override fun clearVideoSurface(surface: Surface) {
        player.clearVideoSurface(surface)
    }

    override fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
        listeners.forEach { listenerReference ->
            listenerReference.get()?.onVideoSizeChanged(this, width, height)
        }
    }

    override fun onVolumeChanged(volume: Float) {
        listeners.forEach { listenerReference ->
            listenerReference.get()?.onVolumeChanged(volume)
        }
    }

    override fun pause() {
        player.playWhenReady = false
    }

    /**
     * Removes only the first matching reference.
     */
    override fun removeListener(listener: AdPlayer.Listener) {
        pruneListeners()
        for (listenerReference in listeners) {
            if (listenerReference.get() == listener) {
                listeners.remove(listenerReference)
                break
            }
        }
    }

    /**
     * stop(true) also resets the player's position and media; the queue, counters and duration go
     * back to their empty values.
     */
    override fun reset() {
        player.stop(true)
        player.playWhenReady = false
        status = Status.INITIALIZED
        _duration = null
        mediaSources.clear()
        assets.clear()
        removedCount = 0
        playingIndex = -1
        preparing = false
    }

    /**
     * Seeks to the start of the next window; on success listeners hear of it through
     * onPositionDiscontinuity. If the seek throws, the queue is treated as finished and
     * onSeekToTrackEnd is sent from here once.
     */
    override fun seekToTrackEnd() {
        try {
            preparing = true
            player.seekTo(playingIndex + 1, 0)
        } catch (e: Exception) {
            preparing = false
            if (status != Status.FINISHED) {
                status = Status.FINISHED
                for (listenerReference in listeners) {
                    listenerReference.get()?.onSeekToTrackEnd(playingIndex)
                }
            }
        }
    }

    override fun setVideoState(videoState: AdVideoState?) {
        this.videoState = videoState
    }

    override fun setVideoSurface(surface: Surface) {
        player.setVideoSurface(surface)
    }

    override fun status(): Status {
        return status
    }

    override fun toString(): String {
        return "InternalAdPlayer (name = $name, version = $version)"
    }

    /**
     * The queue's iterator is weakly consistent, so removing while iterating does not throw.
     */
    private fun pruneListeners() {
        val iterator = listeners.iterator()
        while (iterator.hasNext()) {
            val listenerReference = iterator.next()
            if (listenerReference.get() == null) {
                listeners.remove(listenerReference)
            }
        }
    }

    /**
     * Per-asset load progress set by the analytics load callbacks and notifyLoadingFinished.
     */
    enum class AssetState {
        INITIALIZED, LOADING, COMPLETED, FAILED, CANCELED
    }

    /**
     * Advances NONE, LOADING, LOADING_FINISHED so each loading callback is sent at most once per
     * asset.
     */
    enum class LoadingCallbackState {
        NONE, LOADING, LOADING_FINISHED
    }

    /**
     * Equality and hash cover the URL and both mutable states, so an asset's hash changes as its
     * states advance.
     */
    class Asset(
        private val urlString: String,
        var state: AssetState,
        var lastLoadingCallbackSent: LoadingCallbackState
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Asset) return false

            if (urlString != other.urlString) return false
            if (state != other.state) return false
            if (lastLoadingCallbackSent != other.lastLoadingCallbackSent) return false

            return true
        }

        override fun hashCode(): Int {
            var result = urlString.hashCode()
            result = 31 * result + state.hashCode()
            result = 31 * result + lastLoadingCallbackSent.hashCode()
            return result
        }

        override fun toString(): String {
            return "Asset(urlString=$urlString, assetState=$state, lastLoadingCallbackSent=$lastLoadingCallbackSent)"
        }
    }
}
