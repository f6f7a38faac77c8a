/*
 * A location as latitude, longitude and accuracy in a flat JSON object; accuracy is widened to
 * Double because JSONObject.put has no float overload.
 */
package app.wrapper.safewave.data.model

import org.json.JSONObject

data class LocationData(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float
) {
    /** The JSON object the page's onNativeLocationReceived gets. */
    fun toJson(): String = JSONObject()
        .put("latitude", latitude)
        .put("longitude", longitude)
        .put("accuracy", accuracy.toDouble())
        .toString()
}
