package com.elvoria.gruvr.v11.auto.api

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Singleton helper object to create our API service.
 */
object RetrofitBuilder {

  /** API base url */
  private const val BASE_URL = "https://api.streamfeed.example/v3/"

  private fun getRetrofit(): Retrofit {
    val interceptor = HttpLoggingInterceptor().apply {
      level = HttpLoggingInterceptor.Level.BODY
    }
    val httpClient = OkHttpClient.Builder().apply {
      addInterceptor(interceptor)
    }
    return Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .client(httpClient.build())
            .build()
  }

   val apiService: ApiService = getRetrofit().create(ApiService::class.java)
}
