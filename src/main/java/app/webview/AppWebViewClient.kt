/*
 * Drives page-level behaviour of the app's WebView through state shared on MainActivity. Each
 * finished load copies the auth_token cookie into authTokenStorage, starts a rate-limited FCM
 * registration when that token changes, makes sure the geolocation bridge script is present, and
 * delivers any pending chat node id once. Main-frame load failures and every SSL error send the
 * WebView to a bundled error page. Navigation stays inside the WebView only for URLs that start
 * with an allowed domain prefix.
 */
package app.webview

import android.net.http.SslError
import android.util.Log
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.wrapper.safewave.core.Constants
import app.wrapper.safewave.fcm.FcmRegistrar
import app.wrapper.safewave.presentation.webview.MainActivity
import org.json.JSONObject

class AppWebViewClient(private val activity: MainActivity) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        if (Constants.DEBUG_MODE) {
            // Registrar las cookies (solo en modo debug)
            activity.logRedactedCookies()
        }
        // Extraer y guardar el JWT de auth_token al finalizar cada carga
        try {
            val cookieManager = CookieManager.getInstance()
            val clean = url?.substringBefore("#")?.trimEnd('/')?.takeIf { it.isNotBlank() }
            val rawCookies = clean?.let { cookieManager.getCookie(it) }
                ?: cookieManager.getCookie(Constants.API_BASE_URL)
            if (rawCookies != null) {
                // Takes the first auth_token entry from the "name=value; name=value" string, so
                // "a=1; auth_token=abc" gives "abc". An empty value counts as no token.
                val jwt = rawCookies.split(";")
                    .map { it.trim() }
                    .firstOrNull { it.startsWith("auth_token=") }
                    ?.substringAfter("auth_token=")
                    ?.takeIf { it.isNotBlank() }
                // Saving and registration happen only when the token differs from the stored one,
                // so reloads with the same cookie do nothing.
                if (jwt != null && jwt != activity.authTokenStorage.getAuthToken()) {
                    activity.authTokenStorage.saveAuthToken(jwt)
                    val now = System.currentTimeMillis()
                    // Se usa lastFcmRegistrationTime como debounce para registro FCM
                    if (now - activity.lastFcmRegistrationTime >= 5_000) {
                        // The timestamp is set before registering, so a token change within 5,000
                        // ms of the last registration is saved but not registered.
                        activity.lastFcmRegistrationTime = now
                        FcmRegistrar.register()
                    }
                }
            }
        } catch (e: Exception) {
            if (Constants.DEBUG_MODE) Log.e("MainActivity", "extractAndSaveJwtFromWebView: error leyendo cookies", e)
        }
        // Verificar si el puente de geolocalización ya está instalado
        if (view != null) {
            // The check returns 'ok' or 'missing'. ScriptResultHandler type 0 injects the bridge
            // asset whenever the reply is not "ok".
            view.evaluateJavascript(
                "window._swGeoBridgeInstalled === true ? 'ok' : 'missing';",
                ScriptResultHandler(view, activity, 0)
            )
        }

        if (activity.openChatNodeId != null) {
            val nodeId = activity.openChatNodeId
            // The node id is quoted as a JS string literal and then cleared, so later page loads
            // do not reopen the chat.
            val js = "if(window.openNodeChat) window.openNodeChat(${JSONObject.quote(nodeId)});"
            view?.evaluateJavascript(js, null)
            activity.openChatNodeId = null
        }
    }
    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)
        if (Constants.DEBUG_MODE) {
            Log.e("WebViewClient", "Error cargando ${request?.url}: ${error?.description}")
        }
        // Only main-frame failures replace the page; failed subresources are just logged in debug
        // mode.
        if (request?.isForMainFrame == true) {
            view?.loadUrl("file:///android_asset/error.html")
        }
    }
    override fun onReceivedSslError(
        view: WebView?,
        handler: SslErrorHandler?,
        error: SslError?
    ) {
        // Cancelar siempre la carga ante errores SSL
        handler?.cancel()
        // Cargar página de error
        view?.loadUrl("file:///android_asset/error.html")
    }
    // Locks the WebView to the authorized domains.
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // A request without a URL returns false and is left to the WebView. Other URLs are matched
        // by plain string prefix, and blocked ones are not opened anywhere else.
        val urlString = request?.url?.toString() ?: return false
        // Validate against the allowed domains.
        return if (Constants.ALLOWED_DOMAINS.any { urlString.startsWith(it) }) {
            // Allowed domain. The webview can handle the load.
            false
        } else {
            // External domain. Block the native navigation.
            true
        }
    }
}
