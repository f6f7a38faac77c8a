/*
 * Runnable that calls the page's onChatMessageSaved with a chat id and a local message id, and
 * skips the call when the page has not defined it.
 */
package app.webview

import app.wrapper.safewave.presentation.webview.WebAppInterface

/** Tells the page the local (negative) id a sent message was stored under. */
class LocalMessageEvaluationTask(
    private val webAppInterface: WebAppInterface,
    private val chatId: Int,
    private val localMessageId: Long,
) : Runnable {
    override fun run() {
        webAppInterface.activity.binding.webView.evaluateJavascript(
            "if(window.onChatMessageSaved) window.onChatMessageSaved($chatId, $localMessageId);", null
        )
    }
}
