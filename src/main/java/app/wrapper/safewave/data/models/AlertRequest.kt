package app.wrapper.safewave.data.models

import com.google.gson.annotations.SerializedName

/**
 * Body for creating an alert; Gson by default leaves a null nodeId out of the JSON.
 */
data class AlertRequest(
    @SerializedName("type_id") val typeId: Int,
    val title: String,
    val description: String,
    val lat: Double,
    val lng: Double,
    @SerializedName("node_id") val nodeId: Int? = null
)
