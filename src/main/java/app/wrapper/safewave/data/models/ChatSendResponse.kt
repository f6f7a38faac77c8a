package app.wrapper.safewave.data.models

/**
 * Result of posting a chat message; id is null unless the JSON carries it.
 */
data class ChatSendResponse(
    val success: Boolean,
    val id: Long? = null,
    val message: String? = null
)
