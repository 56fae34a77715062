/*
 * Supplies playable MediaMetadataCompat items built from a remote station feed. load runs on the
 * IO dispatcher: it first fetches the station configuration into config, then for each request in
 * apis downloads that feed, converts its entries into metadata and appends them to streams, which
 * iterator exposes. downloadStreams reads config, so if config was never set, a download that
 * reaches it throws and is counted as a failure. reloadNowPlaying fetches only the now-playing
 * feed again and returns its first item, leaving streams and state unchanged.
 */
package com.elvoria.gruvr.v11.auto

import android.content.Context
import android.support.v4.media.MediaMetadataCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.elvoria.gruvr.v11.auto.api.ApiHelper
import com.elvoria.gruvr.v11.auto.api.RetrofitBuilder
import com.elvoria.gruvr.v11.auto.model.ApiRequest
import com.elvoria.gruvr.v11.auto.model.ApiRequest.NowPlayingApi
import com.elvoria.gruvr.v11.auto.model.ApiRequest.OnDemandApi
import com.elvoria.gruvr.v11.auto.model.NowPlaying
import com.elvoria.gruvr.v11.auto.model.NowPlayingFeed
import com.elvoria.gruvr.v11.auto.model.OnDemandStreams
import com.elvoria.gruvr.v11.auto.model.StreamType
import com.elvoria.gruvr.v11.auto.model.config.InitialConfig
import com.elvoria.gruvr.v11.auto.repository.MainRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ApiSource(
    val context: Context,
) : AbstractMusicSource() {

    private val mainRepository =
        MainRepository(
            ApiHelper(
                RetrofitBuilder.apiService
            )
        )

    internal lateinit var config: InitialConfig
    /**
     * Order matters here. Now-playing items land in streams before on-demand items, and the state
     * can only become initialized while the last entry is being handled.
     */
    internal val apis = mutableListOf(NowPlayingApi, OnDemandApi)

    private val glide: RequestManager = Glide.with(context)

    init {
        // The state stays initializing until load has processed every request.
        state = STATE_INITIALIZING
    }

    internal var streams: List<MediaMetadataCompat> = emptyList()

    override fun iterator(): Iterator<MediaMetadataCompat> {
        return streams.iterator()
    }

    override suspend fun load() {
        withContext(Dispatchers.IO) {
            try {
                downloadConfig()
            } catch (ex: Exception) {
                // A failed config download is ignored here; the streams are still loaded below.
            } finally {
                apis.forEach { apiRequest ->
                    (try { downloadStreams(apiRequest) } catch (ex: Exception) { null })
                        .let { newStreams ->
                            if (newStreams != null) {
                                // Each call appends to the existing list and never replaces it, so
                                // items from earlier load calls remain.
                                streams = streams.plus(newStreams)
                                // Example: if the now-playing download fails (state becomes error)
                                // and the on-demand one then succeeds, the state stays error,
                                // because success is only recorded on the last entry when nothing
                                // failed before it.
                                if (apiRequest == apis.last() && state != STATE_ERROR) {
                                    state = STATE_INITIALIZED
                                }
                            } else {
                                // Any exception from a download arrives here as null, and no later
                                // success in this loop clears the error.
                                state = STATE_ERROR
                            }
                        }
                }
            }
        }
    }

    suspend fun reloadNowPlaying(): MediaMetadataCompat? {
        return withContext(Dispatchers.IO) {
            (try { downloadStreams(NowPlayingApi) } catch (ex: Exception) { null }).let { newStreams ->
                when {
                    // A failed download and an empty feed both yield null.
                    !newStreams.isNullOrEmpty() -> newStreams[0]
                    else -> null
                }
            }
        }
    }

    /**
     * Downloads the feed for [apiRequest] and converts it into media items.
     *
     * @param apiRequest The API whose streams are downloaded.
     */
    private suspend fun downloadStreams(
        apiRequest: ApiRequest
    ): List<MediaMetadataCompat>? = withContext(Dispatchers.IO) {
        val result = mutableListOf<MediaMetadataCompat>()

        val downloadedStreams = downloadJson(apiRequest)

        // The casts below rely on downloadJson returning the feed type that matches the request's
        // type.
        if (apiRequest == OnDemandApi) {
            (downloadedStreams as OnDemandStreams)
                .streams.map { stream ->

                    apiRequest
                        .fromData(
                            config.configs.images.logos.gruvr,
                            stream
                        )
                        ?.buildIfValid()
                        ?.let { result.add(it) }

                    // At most the first 20 items of each stream are converted. Each item follows
                    // its parent stream's entry in result, and items without artwork or a media
                    // URI are dropped by buildIfValid.
                    stream.items?.stream()?.limit(20L)?.toArray()?.map { onDemand ->
                        apiRequest
                            .fromData(
                                config.configs.images.logos.gruvr,
                                stream,
                                onDemand
                            )?.buildIfValid()?.let { mediaMetadataCompat ->
                                result.add(mediaMetadataCompat)
                            }
                    }
                }
        } else if (apiRequest == NowPlayingApi) {

            (downloadedStreams as NowPlayingFeed).now_playing.let { nowPlaying: NowPlaying ->

                var streamUrl = config.configs.gruvr.native.default_stream_url.android
                // A .m3u playlist address is resolved through the repository, and the result is
                // stored as the stream URL.
                if (streamUrl.endsWith(".m3u")) {
                    streamUrl = mainRepository.getM3u(streamUrl)
                }
                nowPlaying.stream_url = streamUrl

                // Missing artwork falls back to the app icon logo, or to the main logo when that
                // is null.
                if (nowPlaying.album_art.isNullOrEmpty()) {
                    nowPlaying.album_art =
                        config.configs.images.logos.gruvr_app_icon
                            ?: config.configs.images.logos.gruvr
                }

                if (nowPlaying.title.isNullOrEmpty()) {
                    nowPlaying.title = config.configs.custom_text.names.station
                }

                // This uses build(), not buildIfValid, so the now-playing item is added even
                // without artwork or a media URI.
                apiRequest.fromData(
                    config.configs.images.logos.gruvr_app_icon
                        ?: config.configs.images.logos.gruvr,
                    nowPlaying
                )?.build()?.let { mediaMetadataCompat -> result.add(mediaMetadataCompat) }
            }
        }

        result
    }

    /**
     * Downloads the initial station configuration.
     */
    private suspend fun downloadConfig() {
        // Replaces config on every call, so a later load sees the newest configuration.
        config = mainRepository.getInitialConfig("kkyx")
    }

    /**
     * Downloads the raw feed for [apiRequest].
     */
    private suspend fun downloadJson(apiRequest: ApiRequest): Any? {
        // Every type other than NowPlayingFeed is fetched as the on-demand feed.
        return when (apiRequest.type) {
            StreamType.NowPlayingFeed -> mainRepository.getStreamNowPlaying("kkyx")
            else -> mainRepository.getStreamOnDemand("kkyx")
        }
    }

    /**
     * An item is playable only when it has both artwork and a media URI.
     */
    private fun MediaMetadataCompat.isValid(): Boolean =
        !bundle.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI).isNullOrEmpty() &&
            !bundle.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI).isNullOrEmpty()

    /**
     * Builds the item once and returns null when isValid fails, so callers skip it with a safe
     * call.
     */
    private fun MediaMetadataCompat.Builder.buildIfValid(): MediaMetadataCompat? {
        val data = build()
        return if (data.isValid()) data else null
    }
}
