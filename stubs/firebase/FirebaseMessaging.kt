// Stand-in for Firebase Cloud Messaging's token source: one token is made per process, handed out
// as a completed Task, as the real one is after registration with Google's servers.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    /**
     * A new token is made for each process, unlike FCM, which keeps its token across app restarts.
     */
    private val processToken = "stand-in-fcm-" + UUID.randomUUID().toString().replace("-", "")

    val token: Task<String>
        get() = Tasks.forResult(processToken)

    companion object {
        private val shared by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = shared
    }
}
