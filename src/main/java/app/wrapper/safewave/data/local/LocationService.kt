/*
 * Reads the device location without asking for a new one. It checks for either location
 * permission, then picks the most recent cached reading across the enabled providers on the IO
 * dispatcher.
 */
package app.wrapper.safewave.data.local

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat
import app.wrapper.safewave.data.model.LocationData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LocationService(private val context: Context) {

    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** Either precision is enough. */
    fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * The newest fix any enabled provider holds, or null when there is none (or no permission).
     */
    @SuppressLint("MissingPermission")
    suspend fun getCurrentLocation(): LocationData? = withContext(Dispatchers.IO) {
        // This check comes before any LocationManager call, because getLastKnownLocation throws
        // SecurityException without permission; the MissingPermission suppression depends on it.
        if (!hasLocationPermission()) return@withContext null
        // Providers with no cached reading drop out and the newest by time wins; for example, gps
        // at time 1000 and network at time 2000 give network's reading even if it is less
        // accurate.
        locationManager.getProviders(true)
            .mapNotNull { locationManager.getLastKnownLocation(it) }
            .maxByOrNull { it.time }
            ?.let { LocationData(it.latitude, it.longitude, it.accuracy) }
    }
}
