package com.elvoria.gruvr.v11.auto.api

import com.elvoria.gruvr.v11.auto.model.NowPlayingFeed
import com.elvoria.gruvr.v11.auto.model.OnDemandStreams
import com.elvoria.gruvr.v11.auto.model.config.InitialConfig

/**
 * Helper for making requests to the web service to retrieve JSON feeds.
 * Delegates to the Retrofit service.
 *
 * @constructor
 *
 * @param apiService is the Retrofit service instance for working with our specific service.
 */
class ApiHelper(private val apiService: ApiService) {
  /**
   * Retrieve the initial configuration.
   */
  suspend fun getInitialConfig(key: String): InitialConfig = apiService.getInitialConfig(key)

  /**
   * Retrieve the next track to play.
   */
  suspend fun getStreamNowPlaying(key: String): NowPlayingFeed = apiService.getStreamNowPlaying(key)

  /**
   * Retrieve on-demand streams.
   */
  suspend fun getStreamOnDemand(key: String): OnDemandStreams = apiService.getStreamOnDemand(key)

  /**
   * Retrieve m3u playlist contents.
   */
  suspend fun getM3u(url: String): String = apiService.getM3u(url)
}
