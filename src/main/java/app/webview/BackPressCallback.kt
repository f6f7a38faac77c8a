/*
 * Back presses step back through the WebView history. With no history left, the callback disables
 * itself and re-dispatches, so the next handler gets the press instead of this one.
 */
package app.webview

import androidx.activity.OnBackPressedCallback
import app.wrapper.safewave.presentation.webview.MainActivity

class BackPressCallback(private val activity: MainActivity) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        if (activity.binding.webView.canGoBack()) {
            activity.binding.webView.goBack()
        } else {
            // Setting isEnabled notifies the dispatcher of the change by itself.
            isEnabled = false
            activity.onBackPressedDispatcher.onBackPressed()
        }
    }
}
