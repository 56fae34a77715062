/*
 * Passes each request straight through to ApiHelper and adds no caching, mapping or error
 * handling, so callers get exactly what ApiHelper returns or throws.
 */
package com.elvoria.gruvr.v11.auto.repository

import com.elvoria.gruvr.v11.auto.api.ApiHelper
import com.elvoria.gruvr.v11.auto.model.NowPlayingFeed
import com.elvoria.gruvr.v11.auto.model.OnDemandStreams
import com.elvoria.gruvr.v11.auto.model.config.InitialConfig

class MainRepository(
    private val apiHelper: ApiHelper,
) {
    suspend fun getInitialConfig(key: String): InitialConfig = apiHelper.getInitialConfig(key)

    suspend fun getStreamNowPlaying(key: String): NowPlayingFeed = apiHelper.getStreamNowPlaying(key)

    suspend fun getStreamOnDemand(key: String): OnDemandStreams = apiHelper.getStreamOnDemand(key)

    suspend fun getM3u(url: String): String = apiHelper.getM3u(url)

}
