// Stand-in for Firebase Analytics (an outside service, not available here): writes each event name to the
// Android log. Only the members the app calls.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    /**
     * params are dropped; only the name reaches the log.
     */
    fun logEvent(name: String, params: Bundle?) {
        Log.i(TAG, name)
    }

    companion object {
        const val TAG = "FirebaseAnalytics"
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
