package app.webview

import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import app.wrapper.safewave.presentation.webview.MainActivity

/**
 * Keeps only one pending prompt; a new prompt replaces an unanswered callback.
 */
class GeoWebChromeClient(private val activity: MainActivity) : WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        // Returning true marks the message as handled, so the default console logging is skipped.
        return true
    }
    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
        val permisoYaConcedido = activity.locationService.hasLocationPermission()

        if (permisoYaConcedido) {
            // Si el permiso ya existe, se concede de inmediato
            callback?.invoke(origin, true, false)
        } else {
            // Si no lo tiene, lo guardamos y pedimos el permiso
            activity.geolocationCallback = callback
            // The origin is kept here and passed back when the permission result arrives.
            activity.pendingGeolocationOrigin = origin
            activity.requestLocationPermissions()
        }
    }
}
