/*
 * Inflates activity_main without a parent and exposes the WebView both as root and as webView.
 */
package app.wrapper.safewave.databinding

import android.view.LayoutInflater
import android.webkit.WebView
import app.wrapper.safewave.R

/** View binding of res/layout/activity_main.xml, whose root is the WebView. */
class ActivityMainBinding private constructor(val root: WebView, val webView: WebView) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            val root = inflater.inflate(R.layout.activity_main, null, false) as WebView
            // findViewById also checks the root itself, so if the root carries R.id.webView, both
            // fields hold the same view.
            return ActivityMainBinding(root, root.findViewById(R.id.webView))
        }
    }
}
