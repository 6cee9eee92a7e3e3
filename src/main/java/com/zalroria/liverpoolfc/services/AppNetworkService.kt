/*
 * Retrofit description of the news server's endpoints, built by ServiceGenerator. fetchNews and
 * fetchSettings are parsed from JSON by Gson. The other endpoints return raw String bodies through
 * the scalars converter, and their callers parse them.
 */
package com.zalroria.liverpoolfc.services

import com.zalroria.liverpoolfc.models.News
import com.zalroria.liverpoolfc.models.pojo.ApiSettings
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface AppNetworkService {
    /** A page of the tag's news from the comma-separated sources, newest first. */
    @GET("news")
    fun fetchNews(
        @Query("tag") tag: String,
        @Query("sources") sources: String,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int
    ): Call<List<News>>

    @GET("settings")
    fun fetchSettings(): Call<ApiSettings>

    /** The known sources, as a JSON list of Source. */
    @GET("sources")
    fun fetchSources(): Call<String>

    /** The user's location, as a JSON User. */
    @GET("user")
    fun fetchUser(): Call<String>

    /** The playable link for params["url"]. */
    @GET("video")
    fun fetchVideo(@QueryMap params: Map<String, String>): Call<String>
}
