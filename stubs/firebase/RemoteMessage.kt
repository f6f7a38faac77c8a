// Stand-in for Firebase Cloud Messaging's RemoteMessage: the data payload and the optional
// notification payload (title and body) of one push.
package com.google.firebase.messaging

class RemoteMessage(
    val data: Map<String, String>,
    val notification: Notification? = null
) {
    class Notification(val title: String?, val body: String?)
}
