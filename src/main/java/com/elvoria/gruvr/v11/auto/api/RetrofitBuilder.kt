/*
 * Builds one shared Retrofit ApiService on first access, using a base URL that a system property
 * can override and an OkHttp client whose interceptor logs full request and response bodies.
 */
package com.elvoria.gruvr.v11.auto.api

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * Singleton helper object to create our API service.
 */
object RetrofitBuilder {

  /** API base url */
  private val BASE_URL: String = System.getProperty("gruvr.api.baseUrl", "https://api.streamfeed.example/v3/")

  private fun getRetrofit(): Retrofit {
    val interceptor = HttpLoggingInterceptor().apply {
      level = HttpLoggingInterceptor.Level.BODY
    }
    val httpClient = OkHttpClient.Builder().apply {
      addInterceptor(interceptor)
    }
    // Converter factories are tried in the order added, so String results such as playlist text
    // stay raw and all other types fall through to Gson.
    return Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .client(httpClient.build())
            .build()
  }

   val apiService: ApiService = getRetrofit().create(ApiService::class.java)
}
