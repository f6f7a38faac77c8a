/*
 * Holds a session and converts it to and from JSON; both directions use the same four keys, so a
 * serialized session parses back equal.
 */
package app.wrapper.safewave.data.model

import org.json.JSONException
import org.json.JSONObject

/**
 * The signed-in session the web page hands over through the bridge.
 */
data class SessionData(
    val token: String,
    val userId: String,
    val email: String,
    val userName: String
) {
    fun toJson(): String = JSONObject()
        .put("token", token)
        .put("userId", userId)
        .put("email", email)
        .put("userName", userName)
        .toString()

    companion object {
        /** Null for text that is not a session: not JSON, or without a token or user id. */
        fun fromJson(json: String): SessionData? = try {
            val obj = JSONObject(json)
            // getString throws JSONException for a missing token or userId, and the catch turns
            // that into null; email and userName fall back to empty strings.
            SessionData(
                token = obj.getString("token"),
                userId = obj.getString("userId"),
                email = obj.optString("email"),
                userName = obj.optString("userName")
            )
        } catch (e: JSONException) {
            null
        }
    }
}
