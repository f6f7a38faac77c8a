/*
 * Runnable that passes one batch of chat messages to the page, chooses the JavaScript callback by
 * mode, and skips the call if the page lacks that callback.
 */
package app.webview

import app.wrapper.safewave.presentation.webview.WebAppInterface

/**
 * Hands the page a chat's messages as a quoted JSON string: mode 0 the cached list
 * (onChatMessagesLoaded), any other mode the list updated from the server (onChatMessagesUpdated).
 */
class MessagesEvaluationTask(
    private val webAppInterface: WebAppInterface,
    private val chatId: Int,
    private val quotedJson: String,
    private val mode: Int,
) : Runnable {
    override fun run() {
        val callback = if (mode == 0) "onChatMessagesLoaded" else "onChatMessagesUpdated"
        // quotedJson is inserted into the script unchanged, so it must already be a valid
        // JavaScript string literal, with its quotes and escapes.
        webAppInterface.activity.binding.webView.evaluateJavascript(
            "if(window.$callback) window.$callback($chatId, $quotedJson);", null
        )
    }
}
