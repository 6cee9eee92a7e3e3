// Stand-in for Firebase Crashlytics (an outside service, not available here): writes each recorded exception
// to the Android log. Only the members the app calls.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    /**
     * False by default here, while real Crashlytics collects by default unless the manifest
     * disables it.
     */
    private var enabled = false
    private var userId = ""

    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun setUserId(id: String) {
        userId = id
    }

    fun recordException(t: Throwable) {
        if (enabled) Log.e(TAG, "user $userId", t)
    }

    companion object {
        const val TAG = "FirebaseCrashlytics"
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
