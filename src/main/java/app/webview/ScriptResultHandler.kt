/*
 * Receives evaluateJavascript results and acts on them by type. The target is cast to a WebView
 * for type 0 and to a CookieManager for any other type.
 */
package app.webview

import android.util.Log
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebView
import app.wrapper.safewave.core.Constants
import app.wrapper.safewave.presentation.webview.MainActivity

class ScriptResultHandler<T>(private val target: Any, private val activity: MainActivity, private val type:
    // 0 = GBridge readiness check
    // 1 = Cookies flush + loadUrl
Int) : ValueCallback<T> {
    override fun onReceiveValue(value: T) {
        when (type) {
            0 -> {
                val webView = target as WebView
                val res = value as String?
                if ("\"ok\"" != res) {
                    // evaluateJavascript returns JSON, so the check's 'ok' arrives as "\"ok\"".
                    // Any other reply, null included, reads geolocation-bridge.js from assets and
                    // runs it.
                    try {
                        val inputStream =
                            activity.getAssets().open("geolocation-bridge.js")
                        val js = inputStream.bufferedReader().use { it.readText() }
                        webView.evaluateJavascript(js, IgnoreResultCallback())
                    } catch (e: Exception) {
                        Log.e("GBridge", "❌ Error leyendo geolocation-bridge.js desde assets", e)
                    }
                }
            }
            else -> {
                val cookieManager = target as CookieManager
                // Cookies are flushed to persistent storage before the PWA URL loads, so the load
                // starts after they are written.
                cookieManager.flush()
                if (Constants.DEBUG_MODE) {
                    activity.logRedactedCookies()
                }
                activity.binding.webView.loadUrl(Constants.PWA_URL)
            }
        }
    }
}
