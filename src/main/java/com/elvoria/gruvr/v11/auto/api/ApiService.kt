package com.elvoria.gruvr.v11.auto.api

import com.elvoria.gruvr.v11.auto.model.NowPlayingFeed
import com.elvoria.gruvr.v11.auto.model.OnDemandStreams
import com.elvoria.gruvr.v11.auto.model.config.InitialConfig
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Url

/**
 * The station API. The paths below the base URL are assumptions (the code gives only the base URL
 * and the station key); the README lists them.
 */
interface ApiService {
  @GET("stations/{key}/config")
  suspend fun getInitialConfig(@Path("key") key: String): InitialConfig

  @GET("stations/{key}/now_playing")
  suspend fun getStreamNowPlaying(@Path("key") key: String): NowPlayingFeed

  @GET("stations/{key}/on_demand")
  suspend fun getStreamOnDemand(@Path("key") key: String): OnDemandStreams

  @GET
  suspend fun getM3u(@Url url: String): String
}
