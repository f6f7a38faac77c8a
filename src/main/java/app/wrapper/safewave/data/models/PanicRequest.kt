/*
 * Panic request body; Gson leaves device_id out of the JSON when it is null.
 */
package app.wrapper.safewave.data.models

import com.google.gson.annotations.SerializedName

data class PanicRequest(
    val latitude: Double,
    val longitude: Double,
    @SerializedName("device_id") val deviceId: Int? = null
)
