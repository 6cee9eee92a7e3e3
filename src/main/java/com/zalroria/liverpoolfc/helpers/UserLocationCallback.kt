/*
 * Handles the reply of a Retrofit call whose body is a user as a JSON string. If the response
 * succeeds and the parsed user has non-empty latitude and longitude, they become a "lat,lng"
 * string, which is saved under "lat_lng" through the editor and passed to the app. A null body, an
 * unsuccessful response or any thrown error goes to onFailure. onFailure logs an event, passes the
 * current userLocation to the app and reports the error to Crashlytics. All three lateinit fields
 * must be set before a reply arrives, or reading them throws.
 */
package com.zalroria.liverpoolfc.helpers

import android.content.SharedPreferences

import com.zalroria.liverpoolfc.App
import com.zalroria.liverpoolfc.models.pojo.User
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserLocationCallback : Callback<String> {

    lateinit var userLocation: String
    lateinit var editor: SharedPreferences.Editor
    lateinit var app: App

    override fun onFailure(call: Call<String>, t: Throwable) {
        app.logEvent("fetch_user_fail")
        app.setUserLocation(userLocation)

        FirebaseCrashlytics.getInstance().recordException(t)
        t.printStackTrace()
    }

    override fun onResponse(call: Call<String>, response: Response<String>) {
        try {
            val body = response.body()
            if (body == null) {
                // A null body counts as a failure, so the app still receives the current
                // userLocation.
                onFailure(call, Exception("fetchUser() response.body() == null"))
                return
            }

            try {
                if(response.isSuccessful) {
                    val user = Gson().fromJson(body, User::class.java)
                    // A user with either coordinate empty leaves the location and the preferences
                    // unchanged, and onFailure is not called.
                    if (user != null) {
                        if (user.latitude.isNotEmpty() && user.longitude.isNotEmpty()) {
                            // For example, latitude "53.4" and longitude "-2.9" give "53.4,-2.9".
                            userLocation = String.format("%s,%s", user.latitude, user.longitude)
                            editor.putString("lat_lng", userLocation).apply()
                            app.setUserLocation(userLocation)
                        }
                    }
                } else {
                    onFailure(call, Exception("fetchUser() response.isSuccessful == false"))
                }
            } catch (e: Throwable) {
                // Gson parse errors land here and are handled as failures.
                onFailure(call, e)
            }
        } catch (e: Exception) {
            onFailure(call, e)
        }
    }
}
