package app.wrapper.safewave.data.models

import com.google.gson.annotations.SerializedName

/**
 * Body for posting a chat message, with the node sent as node_id.
 */
data class ChatSendRequest(
    @SerializedName("node_id") val nodeId: Int,
    val message: String
)
