// Stand-in for Firebase Cloud Messaging (an outside service, not available here): there is no messaging
// server, so the token and topic calls give failed play-services Tasks. Only the members the app calls.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.IOException

class FirebaseMessaging private constructor() {
    /**
     * Always a failed Task here, unlike Firebase, which yields the registration token.
     */
    val token: Task<String>
        get() = Tasks.forException(IOException("SERVICE_NOT_AVAILABLE"))

    fun subscribeToTopic(topic: String): Task<Void> = Tasks.forException(IOException("SERVICE_NOT_AVAILABLE: $topic"))

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
