/*
 * Holds one alert as Gson reads it from JSON, mapping snake_case keys such as node_id,
 * alert_type_id and status_id onto camelCase properties.
 */
package app.wrapper.safewave.data.models

import com.google.gson.annotations.SerializedName

data class AlertItem(
    val id: Int,
    @SerializedName("node_id") val nodeId: Int,
    @SerializedName("created_by_user_id") val createdByUserId: Int,
    @SerializedName("alert_type_id") val alertTypeId: Int,
    val title: String,
    val description: String,
    val lat: Double,
    val lng: Double,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("status_id") val statusId: Int
)
