package app.wrapper.safewave

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import org.robolectric.shadow.api.Shadow

/** Robolectric's WebView, keeping every script evaluated (its own shadow keeps only the last). */
@Implements(WebView::class)
class ScriptLog : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }
}

fun scriptsOf(webView: WebView): MutableList<String> = Shadow.extract<ScriptLog>(webView).scripts
