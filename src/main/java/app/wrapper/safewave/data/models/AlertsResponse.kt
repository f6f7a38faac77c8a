package app.wrapper.safewave.data.models

/**
 * Wraps fetched alerts; alerts is null when the JSON omits the list.
 */
data class AlertsResponse(
    val success: Boolean,
    val message: String? = null,
    val alerts: List<AlertItem>? = null
)
