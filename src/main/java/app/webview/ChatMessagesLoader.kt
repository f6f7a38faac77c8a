/*
 * Pushes a chat's locally stored messages to the page right away, then fetches remote messages and
 * pushes the refreshed local list only when that fetch reports changes.
 */
package app.webview

import app.wrapper.safewave.core.FileLogger
import app.wrapper.safewave.presentation.webview.WebAppInterface
import com.google.gson.Gson
import org.json.JSONObject

class ChatMessagesLoader(
	private val webAppInterface: WebAppInterface,
	private val chatId: Int,
) {
	suspend operator fun invoke() {
		try {
			val localMessages = webAppInterface.chatRepository.getLocalMessages(chatId)
			// Quoting the Gson output turns it into a JavaScript string literal for the evaluation
			// task.
			val jsonResult = JSONObject.quote(Gson().toJson(localMessages))
			webAppInterface.activity.runOnUiThread(
				MessagesEvaluationTask(webAppInterface, chatId, jsonResult, 0),
			)

			val hasChanges = webAppInterface.chatRepository.fetchRemoteMessages(chatId)
			if (hasChanges) {
				val updatedMessages = webAppInterface.chatRepository.getLocalMessages(chatId)
				val updatedJson = JSONObject.quote(Gson().toJson(updatedMessages))
				webAppInterface.activity.runOnUiThread(
					MessagesEvaluationTask(webAppInterface, chatId, updatedJson, 1),
				)
			}
		} catch (e: Exception) {
			// Any failure, local or remote, is only logged, so if the remote fetch fails the page
			// keeps the local list it already received.
			FileLogger.e(webAppInterface.tag, "Error en getChatMessages", e)
		}
	}
}
