/*
 * Body of the FCM token registration; Gson sends installationId as installation_id.
 */
package app.wrapper.safewave.data.models

import com.google.gson.annotations.SerializedName

data class FCMTokenRequest(
    val token: String,
    @SerializedName("installation_id") val installationId: String
)
