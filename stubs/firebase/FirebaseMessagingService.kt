// Stand-in for Firebase Cloud Messaging's service class, which needs Google's servers: the host
// (here Robolectric, or a test) creates the service and hands it messages and new tokens.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) = Unit

    open fun onNewToken(token: String) = Unit

    override fun onBind(intent: Intent?): IBinder? = null
}
