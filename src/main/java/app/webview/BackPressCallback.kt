package app.webview

import app.wrapper.safewave.presentation.webview.MainActivity

class BackPressCallback(private val activity: MainActivity) : b.r_2(true) {
    override fun b() {
        // Back first steps through WebView history. Only at its start is this callback disabled
        // and the press passed on.
        if (activity.binding.webView.canGoBack()) {
            activity.binding.webView.goBack()
        } else {
            a = false
            // Notificar el cambio del estado habilitado
            val changedCallback = c
            if (changedCallback != null) {
                (changedCallback as q5.a_2<*>).invoke()
            }
            activity.a().c()
        }
    }
}
