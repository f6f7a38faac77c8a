/*
 * Exposes native Android functions to JavaScript running in the WebView. Each @JavascriptInterface
 * method either answers at once with a JSON or "true"/"false" string, or posts its work to the UI
 * thread or to an IO coroutine in the activity's lifecycleScope and returns. Session methods read
 * and write viewModel.authTokenStorage and keep viewModel.sessionState in step with it. Location
 * methods check viewModel.locationPermissionState before asking the view model for a fix. Two
 * location entry points share a per-name throttle map, so repeated calls less than two seconds
 * apart are dropped.
 */
package app.wrapper.safewave.presentation.webview

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import app.wrapper.safewave.core.Constants
import app.wrapper.safewave.core.FileLogger
import app.wrapper.safewave.data.model.SessionData
import app.wrapper.safewave.data.repository.ChatRepository
import app.wrapper.safewave.fcm.FcmRegistrar

import app.webview.ActiveSessionState
import app.webview.JsEvaluationTask
import app.webview.LocationLoadingState
import app.webview.ChatMessagesLoader
import app.webview.LocationStateObserver
import app.webview.NoSessionState
import app.webview.SendChatMessageCoroutine

import com.google.gson.Gson

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import tasks.ActivityTask

/**
 * Interfaz principal entre JavaScript (PWA en WebView) y el código nativo de Android.
 * Permite que JavaScript llame a funciones nativas como escanear QR, gestionar sesiones, etc.
 * Utiliza FileLogger para registrar todas las operaciones críticas.
 */
class WebAppInterface(val activity: MainActivity, val viewModel: MainViewModel) {

    /**
     * Log tag passed to every FileLogger call in this class.
     */
    val tag = "WebAppInterface"
    /**
     * Built on first access, from the application context rather than the activity.
     */
    val chatRepository by lazy { ChatRepository(activity.applicationContext) }

    // ── Anti-spam: timestamp de última llamada por funcion ──
    private val lastCallTimestamps = mutableMapOf<String, Long>()
    /**
     * Minimum gap, in milliseconds, between two accepted calls made under the same function name.
     */
    private val THROTTLE_MS = 2000L // 2 segundos mínimo entre llamadas

    /**
     * Returns true when the call should be dropped. The stored timestamp is updated only when a
     * call is accepted, so dropped calls never extend the window. For example, an accepted call at
     * 1000 ms followed by one at 2500 ms gives 1500 < 2000, which is throttled. A call at 3100 ms
     * then gives 2100, which is accepted and stored.
     */
    private fun isThrottled(funcion: String): Boolean {
        val now = System.currentTimeMillis()
        // A name with no entry reads as 0, so the first call always passes.
        val ultimaLlamada = lastCallTimestamps[funcion] ?: 0L
        return if (now - ultimaLlamada < THROTTLE_MS) {
            FileLogger.w(tag, "$funcion() — throttled (llamada hace ${now - ultimaLlamada}ms)")
            true
        } else {
            lastCallTimestamps[funcion] = now
            false
        }
    }

    /**
     * Muestra un Toast nativo con el mensaje recortado a 150 caracteres.
     */
    @JavascriptInterface
    fun showToast(message: String) {
        // take(150) returns shorter messages unchanged.
        val safe = message.take(150)
        FileLogger.d(tag, "showToast() llamado desde JavaScript")
        // JavascriptInterface methods run on a WebView background thread, not the main thread, and
        // a Toast must be shown from the UI thread.
        activity.runOnUiThread {
            Toast.makeText(activity, safe, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Llamada desde el scanner QR para guardar los datos de sesión.
     */
    @JavascriptInterface
    fun saveSession(sessionJson: String): String {
        FileLogger.d(tag, "saveSession() llamado desde JavaScript")

        // The reply is built on the calling thread, while storing the session is only posted to
        // the UI thread. A success reply therefore means the JSON parsed, and a later storage
        // failure is only logged.
        return try {
            val session: SessionData? = SessionData.fromJson(sessionJson)
            if (session != null) {
                FileLogger.i(tag, "saveSession() - Sesion parseada: userId=${session.userId}")
                activity.runOnUiThread {
                    try {
                        // Storage is written before sessionState changes, so observers of the new
                        // state find the session already persisted. FCM registration follows.
                        viewModel.authTokenStorage.saveSession(session)
                        viewModel.sessionState.value = ActiveSessionState(session)
                        FcmRegistrar.register()
                        FileLogger.i(tag, "saveSession() - Sesion guardada exitosamente")
                    } catch (e: Exception) {
                        FileLogger.e(tag, "saveSession() - Error guardando en ViewModel", e)
                    }
                }
                """{"success": true, "message": "Sesion guardada exitosamente"}"""
            } else {
                // fromJson returned null, so nothing is stored and the page receives an error
                // object.
                FileLogger.e(tag, "saveSession() - Error parseando JSON")
                """{"success": false, "error": "Formato de sesion invalido"}"""
            }
        } catch (e: Exception) {
            FileLogger.e(tag, "saveSession() - Excepcion capturada", e)
            """{"success": false, "error": "Error interno al guardar sesion"}"""
        }
    }

    /**
     * Llamada desde JavaScript para obtener los mensajes del chat
     */
    @JavascriptInterface
    fun getChatMessages(chatId: Int) {
        FileLogger.d(tag, "getChatMessages() llamado para nodo $chatId")
        // Returns to JavaScript immediately; the loader runs off the main thread and is cancelled
        // with the activity's lifecycle.
        activity.lifecycleScope.launch(Dispatchers.IO) {
            ChatMessagesLoader(this@WebAppInterface, chatId)()
        }
    }

    /**
     * Llamada desde JavaScript para solicitar permisos de ubicacion explícitamente
     */
    @JavascriptInterface
    fun requestLocationPermission() {
        FileLogger.i(tag, "requestLocationPermission() llamado desde JavaScript")

        // Showing the permission dialog needs the UI thread.
        activity.runOnUiThread {
            activity.requestLocationPermissions()
            FileLogger.d(tag, "requestLocationPermission() - Dialogo de permisos mostrado")
        }
    }

    /**
     * Llamada desde JavaScript para solicitar la ubicacion actual (Espera asíncrona correcta).
     */
    @JavascriptInterface
    fun requestLocation() {
        // Throttled calls return silently and send nothing back to the page.
        if (isThrottled("requestLocation")) return
        FileLogger.d(tag, "requestLocation() llamado desde JavaScript")

        activity.runOnUiThread {
            try {
                val state = viewModel.locationPermissionState.value
                // A null permission state counts as not granted, the same as false.
                if (state != true) {
                    FileLogger.w(tag, "requestLocation() - Permisos no otorgados")
                    // This code already runs on the UI thread, where runOnUiThread executes the
                    // task at once.
                    activity.runOnUiThread(JsEvaluationTask("Permisos de ubicacion no otorgados", activity, 6))
                    return@runOnUiThread
                }

                FileLogger.d(tag, "requestLocation() - Solicitando ubicacion...")
                // The location request is issued before the loading state is set and the observer
                // registered.
                viewModel.refreshLocation()

                // Observar el estado de la UI para recibir la ubicación
                viewModel._uiStateMutable.value = LocationLoadingState
                // The loading state is set first because observeForever delivers the current value
                // as soon as the observer is added. The observer therefore first sees
                // LocationLoadingState, not a state left over from an earlier request.
                val observer = LocationStateObserver(this)
                viewModel.uiState.observeForever(observer)

                // Timeout: si no llega ubicación en 15s, desregistrar el observer
                Handler(Looper.getMainLooper()).postDelayed({
                    // The timeout acts only if the observer has not answered within 15 seconds. It
                    // then removes the observer and sends the timeout message.
                    if (!observer.answered) {
                        viewModel.uiState.removeObserver(observer)
                        FileLogger.w(tag, "requestLocation() - Timeout 15s, observer removido")
                        activity.runOnUiThread(JsEvaluationTask("Tiempo de espera agotado al obtener ubicacion", activity, 6))
                    }
                }, 15_000L)

            } catch (e: Exception) {
                FileLogger.e(tag, "requestLocation() - Excepcion", e)
                activity.runOnUiThread(JsEvaluationTask("Error al solicitar ubicacion", activity, 6))
            }
        }
    }

    /**
     * Envía un mensaje de chat a través del repositorio de chat.
     */
    @JavascriptInterface
    fun sendChatMessage(chatId: Int, userId: Int, userName: String, messageText: String) {
        FileLogger.i(tag, "sendChatMessage() llamado desde JS para nodo $chatId")
        // Same pattern as getChatMessages: the bridge call returns at once and sending runs on
        // Dispatchers.IO.
        activity.lifecycleScope.launch(Dispatchers.IO) {
            SendChatMessageCoroutine(this@WebAppInterface, chatId, userId, userName, messageText)()
        }
    }

    /**
     * Llamada desde JavaScript para obtener la info del dispositivo
     */
    @JavascriptInterface
    fun getDeviceInfo(): String {
        FileLogger.d(tag, "getDeviceInfo() llamado")

        return try {
            // Gson serialises this map into a flat JSON object of string fields.
            val info = mapOf(
                "platform" to "Android",
                "version" to Build.VERSION.RELEASE,
                "model" to Build.MODEL,
                "manufacturer" to Build.MANUFACTURER,
                "appVersion" to "1.0.2"
            )
            val json = Gson().toJson(info)
            FileLogger.d(tag, "getDeviceInfo() - Info obtenida")
            json
        } catch (e: Exception) {
            FileLogger.e(tag, "getDeviceInfo() - Excepcion", e)
            """{"error": "Error interno al obtener info del dispositivo"}"""
        }
    }

    /**
     * Verifica si hay una sesión válida almacenada
     */
    @JavascriptInterface
    fun hasValidSession(): String {
        FileLogger.d(tag, "hasValidSession() llamado")

        return try {
            // A session counts as valid whenever one is stored; no other property of it is
            // checked.
            val session = viewModel.authTokenStorage.getSession()
            val isAuthenticated = session != null
            FileLogger.d(tag, "hasValidSession() - Resultado: $isAuthenticated")
            // The result is returned as the strings "true" or "false", and any exception also
            // yields "false".
            if (isAuthenticated) "true" else "false"
        } catch (e: Exception) {
            FileLogger.e(tag, "hasValidSession() - Excepcion", e)
            "false"
        }
    }

    /**
     * Llamada desde JavaScript para escanear código QR
     */
    @JavascriptInterface
    fun scanQRCode() {
        FileLogger.i(tag, "scanQRCode() llamado desde JavaScript")
        // Returns without a result.
        activity.runOnUiThread(ActivityTask(activity))
    }

    /**
     * Llamada desde JavaScript para obtener la sesión almacenada
     */
    @JavascriptInterface
    fun getSession(): String {
        FileLogger.d(tag, "getSession() llamado desde JavaScript")

        return try {
            val session = viewModel.authTokenStorage.getSession()
            if (session != null) {
                // The page tells success from failure by the presence of an "error" key in the
                // returned JSON.
                val json = session.toJson()
                FileLogger.i(tag, "getSession() - Sesion recuperada: userId=${session.userId}")
                json
            } else {
                FileLogger.w(tag, "getSession() - No hay sesion activa")
                """{"error": "No hay sesion activa"}"""
            }
        } catch (e: Exception) {
            FileLogger.e(tag, "getSession() - Excepcion", e)
            """{"error": "Error interno al recuperar sesion"}"""
        }
    }

    /**
     * Llamada desde JavaScript para cerrar sesión (limpia nativo + WebView).
     */
    @JavascriptInterface
    fun logout(): String {
        FileLogger.i(tag, "logout() llamado desde JavaScript")

        return try {
            // Ejecutar en UI thread para tocar WebView de forma segura
            activity.runOnUiThread {
                try {
                    // 1. Limpiar sesión nativa
                    viewModel.authTokenStorage.clearSession()
                    // The order is native storage first, then sessionState, then WebView data.
                    viewModel.sessionState.value = NoSessionState
                    // 2. Limpiar datos web
                    activity.clearWebData()
                } catch (e: Exception) {
                    FileLogger.e(tag, "logout() - Error en UI thread", e)
                }
            }

            FileLogger.i(tag, "logout() - Sesion cerrada (nativo + webview)")
            """{"success": true, "message": "Sesion cerrada"}"""
        } catch (e: Exception) {
            FileLogger.e(tag, "logout() - Excepcion", e)
            """{"success": false, "error": "Error interno al cerrar sesion"}"""
        }
    }

    /**
     * Llamada desde JavaScript para limpiar la sesión (alias seguro: limpia nativo + WebView).
     */
    @JavascriptInterface
    fun clearSession(): String {
        FileLogger.i(tag, "clearSession() llamado desde JavaScript (401 / token invalido)")

        return try {
            // Runs the same three steps, in the same order, as logout.
            activity.runOnUiThread {
                try {
                    viewModel.authTokenStorage.clearSession()
                    viewModel.sessionState.value = NoSessionState
                    activity.clearWebData()
                } catch (e: Exception) {
                    FileLogger.e(tag, "clearSession() - Error en UI thread", e)
                }
            }
            """{"success": true, "message": "Sesion limpiada"}"""
        } catch (e: Exception) {
            FileLogger.e(tag, "clearSession() - Excepcion", e)
            """{"success": false, "error": "Error interno al limpiar sesion"}"""
        }
    }

    /**
     * Llamada desde JavaScript para reintentar la carga cuando no hay red.
     */
    @JavascriptInterface
    fun retryLoad() {
        // Unlike the location calls, this is not throttled, so every call posts a new task.
        val url = Constants.PWA_URL
        activity.runOnUiThread(JsEvaluationTask(activity, url, 3))
    }

    // ── Bridges de ubicación ──────────────────────────────────────────────

    /**
     * Obtiene la ubicación GPS actual del dispositivo.
     * Requiere permisos de ubicación previamente otorgados.
     */
    @JavascriptInterface
    fun getCurrentLocation() {
        if (isThrottled("getCurrentLocation")) return
        FileLogger.d(tag, "getCurrentLocation() llamado desde JavaScript")

        // The permission state is read on the bridge thread without first switching to the UI
        // thread.
        val state = viewModel.locationPermissionState.value
        if (state != true) {
            FileLogger.w(tag, "getCurrentLocation() - Permisos no otorgados")
            activity.runOnUiThread {
                // Optional chaining makes this a no-op if the page has not defined
                // SafeWaveNative.onLocationResult.
                activity.evaluateScript("window.SafeWaveNative?.onLocationResult?.('{\"error\":\"Permisos de ubicacion no otorgados\"}');")
            }
            return
        }

        activity.lifecycleScope.launch(Dispatchers.IO) {
            // This method sends nothing to the page on success.
            viewModel.refreshLocation()
        }
    }

    /**
     * Verifica si los permisos de ubicación están otorgados.
     */
    @JavascriptInterface
    fun hasLocationPermission(): String {
        // As in requestLocation, a null state counts as not granted.
        val hasPermission = viewModel.locationPermissionState.value == true
        FileLogger.d(tag, "hasLocationPermission() - Resultado: $hasPermission")
        return if (hasPermission) "true" else "false"
    }

    /**
     * Ruta del archivo de log; no disponible en producción.
     */
    @JavascriptInterface
    fun getLogFilePath(): String {
        // Always returns this fixed JSON and never exposes a path.
        return """{"logPath": "not available in production"}"""
    }
}
