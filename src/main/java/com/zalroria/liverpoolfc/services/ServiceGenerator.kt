/*
 * Builds Retrofit clients for the news server. Every call builds a new Retrofit and reads the base
 * url property again, so a change to that property takes effect on the next service. The tests
 * rely on this to switch servers.
 */
package com.zalroria.liverpoolfc.services

import android.os.Handler
import android.os.Looper
import com.zalroria.liverpoolfc.helpers.Constants
import com.google.gson.GsonBuilder
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object ServiceGenerator {
    /** The system property that points the app at another news server (default Constants.BASE_URL). */
    const val BASE_URL_PROPERTY = "news.server.url"

    fun <S> createService(serviceClass: Class<S>): S = Retrofit.Builder()
        .baseUrl(System.getProperty(BASE_URL_PROPERTY) ?: Constants.BASE_URL)
        // Plain String bodies first, JSON for the rest
        .addConverterFactory(ScalarsConverterFactory.create())
        .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssX").create()))
        // Callbacks touch views: run them on the main thread
        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        .build()
        .create(serviceClass)
}
