/*
 * Runnable that performs one WebView action on the thread it is posted to, chosen by an integer
 * mode: run the script as is, pass it to a page callback, or load it as a URL. Modes 2, 4, 5 and
 * any unlisted mode quote the string with JSONObject.quote before inserting it. Mode 1 inserts it
 * raw, so its caller must supply a valid JS expression.
 */
package app.webview

import app.wrapper.safewave.presentation.webview.MainActivity
import org.json.JSONObject

class JsEvaluationTask(private val activity: MainActivity, private val script: String, private val mode:
    // 0 = evaluateJavascript directo,
    // 1 = evaluateJavascript onNativeLocationReceived,
    // 2 = evaluateJavascript onQRCodeScanned,
    // 3 = loadUrl directo,
    // 4 = openNodeChat,
    // 5 = openReportDetailModal
Int) : Runnable {
    /**
     * Same as the primary constructor with the first two arguments swapped;
     * PermissionResultCallback uses this order.
     */
    constructor(script: String, activity: MainActivity, mode: Int) : this(activity, script, mode)

    override fun run() {
        when (mode) {
            0 -> activity.binding.webView.evaluateJavascript(script, null)
            // Each callback branch first checks that the page function exists, so a page without
            // it silently skips the call.
            1 -> activity.binding.webView.evaluateJavascript(
                """
                if (window.onNativeLocationReceived) {
                    window.onNativeLocationReceived($script);
                }
            """.trimIndent(), null
            )
            2 -> {
                // JSONObject.quote() produce string JS correctamente escapado
                val safeQr = JSONObject.quote(script)
                activity.binding.webView.evaluateJavascript(
                    "if(window.onQRCodeScanned) window.onQRCodeScanned($safeQr);", null
                )
            }
            3 -> activity.binding.webView.loadUrl(script)
            4 -> {
                val safeNodeId = JSONObject.quote(script)
                activity.binding.webView.evaluateJavascript(
                    "if(window.openNodeChat) window.openNodeChat($safeNodeId);", null
                )
            }
            5 -> {
                val safeNodeId = JSONObject.quote(script)
                // typeof on the bare name does not throw when the name is undeclared.
                activity.binding.webView.evaluateJavascript(
                    "if(typeof openReportDetailModal === 'function') openReportDetailModal($safeNodeId);", null
                )
            }
            else -> {
                // JSONObject.quote() produce Javascript inyectable sin romperse con comillas.
                val safeError = JSONObject.quote(script)
                // Any mode outside 0 to 5 is treated as a location error message.
                activity.binding.webView.evaluateJavascript(
                    """
                if (window.onNativeLocationError) {
                    window.onNativeLocationError($safeError);
                }
            """.trimIndent(), null
                )
            }
        }
    }
}
