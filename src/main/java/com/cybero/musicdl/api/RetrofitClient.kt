/*
 * Declares the song search call and builds one Retrofit client for it, with Gson turning the JSON
 * reply into SearchResponse.
 */
package com.cybero.musicdl.api

import com.cybero.musicdl.model.Song
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Gson maps the reply by field name, so these names must match the JSON keys.
 */
data class SearchResponse(val status: Boolean, val results: List<Song>)

interface MusicApi {
    @GET("api/search/songs")
    suspend fun searchSongs(@Query("query") query: String): SearchResponse
}

object RetrofitClient {
    /** The search API; here the stubs/ search server on this machine. */
    const val BASE_URL = "http://127.0.0.1:8808/"

    /**
     * Built on first access and reused by every later caller.
     */
    val api: MusicApi by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(MusicApi::class.java)
    }
}
