/*
 * Success case of LocationResult holding a LocationData; prints as Success(location=...).
 */
package app.webview

import app.wrapper.safewave.data.model.LocationData

data class LocationSuccess(val location: LocationData) : LocationResult() {
    override fun toString(): String = "Success(location=$location)"
}
