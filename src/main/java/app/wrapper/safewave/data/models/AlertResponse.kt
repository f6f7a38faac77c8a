package app.wrapper.safewave.data.models

import com.google.gson.annotations.SerializedName

/**
 * Result of sending an alert; id, isPanic and isExisting come back null whenever the JSON lacks
 * those keys.
 */
data class AlertResponse(
    val success: Boolean,
    val message: String,
    val id: Int? = null,
    @SerializedName("is_panic") val isPanic: Boolean? = null,
    @SerializedName("is_existing") val isExisting: Boolean? = null
)
