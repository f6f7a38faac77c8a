// Stand-in for Firebase Installations: one installation id per process, as a completed Task.
package com.google.firebase.installations

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseInstallations private constructor() {
    /**
     * A new random id is made for each process, unlike Firebase, whose installation id is kept
     * across restarts.
     */
    private val installationId = UUID.randomUUID().toString()

    val id: Task<String>
        get() = Tasks.forResult(installationId)

    companion object {
        private val shared by lazy { FirebaseInstallations() }

        @JvmStatic
        fun getInstance(): FirebaseInstallations = shared
    }
}
