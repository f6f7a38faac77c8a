package app.wrapper.safewave.data.models

/**
 * One chat message; with no SerializedName, JSON keys must match property names exactly.
 */
data class ChatMessageDto(
    val id: Long,
    val message: String,
    val userId: Int,
    val userName: String,
    val createdAt: String
)
