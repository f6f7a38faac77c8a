package app.webview

import app.wrapper.safewave.core.FileLogger
import app.wrapper.safewave.presentation.webview.WebAppInterface
import app.wrapper.safewave.workers.SyncWorker

class SendChatMessageCoroutine(
	private val webAppInterface: WebAppInterface,
	private val chatId: Int,
	private val userId: Int,
	private val userName: String,
	private val messageText: String,
) {
	suspend operator fun invoke() {
		try {
			// The message is stored locally first under a negative id, so the page gets its id without
			// waiting for the network.
			val localMessageId = webAppInterface.chatRepository.sendLocalMessageOptimistic(chatId, userId, userName, messageText)
			// The sync worker is started right away to push the pending message.
			SyncWorker.runNow(webAppInterface.activity.applicationContext)
			webAppInterface.activity.runOnUiThread(
				LocalMessageEvaluationTask(webAppInterface, chatId, localMessageId),
			)
		} catch (e: Exception) {
			// Failures are only logged, and then no script callback is posted.
			FileLogger.e(webAppInterface.tag, "Error en sendChatMessage", e)
		}
	}
}
