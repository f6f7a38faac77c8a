package app.wrapper.safewave.data.models

/**
 * Result of fetching chat messages; messages is null when the JSON omits them.
 */
data class ChatFetchResponse(
    val success: Boolean,
    val messages: List<ChatMessageDto>? = null,
    val message: String? = null // opcional
)
