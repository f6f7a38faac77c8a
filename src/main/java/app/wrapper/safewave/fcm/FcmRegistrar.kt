/*
 * Fetches the current FCM token and then the Firebase Installation ID, and sends both to the
 * backend through ApiClient.api.registerFcmToken. Each register call launches its own coroutine on
 * an IO scope that is never cancelled here, so the caller returns at once. If either lookup or the
 * request throws, nothing is sent and the error is only logged.
 */
package app.wrapper.safewave.fcm

import android.util.Log
import app.wrapper.safewave.data.models.FCMTokenRequest
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging
import http.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Registrar el token FCM actual (y Installation ID) en el backend de SafeWave.
 *
 * Usado desde [SafeWaveMessagingService.onNewToken].
 */
object FcmRegistrar {
    /**
     * SupervisorJob keeps one failed registration from cancelling the scope for later calls.
     */
    private val registrarScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun register() {
        registrarScope.launch {
            try {
                val token = FirebaseMessaging.getInstance().token.await()
                val installationId = FirebaseInstallations.getInstance().id.await()

                ApiClient.api.registerFcmToken(
                    FCMTokenRequest(token, installationId)
                )
            } catch (e: Exception) {
                Log.e(
                    "FcmRegistrar",
                    "Error registrando token FCM: ${e.javaClass.simpleName} — ${e.message}"
                )
            }
        }
    }
}
