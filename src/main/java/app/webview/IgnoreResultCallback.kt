/*
 * A ValueCallback for evaluateJavascript that discards whatever the script returns.
 */
package app.webview

import android.webkit.ValueCallback

/** The injected script's result is not needed. */
class IgnoreResultCallback : ValueCallback<String> {
    override fun onReceiveValue(value: String?) = Unit
}
