/*
 * Sealed root of the location states; the states that carry no data are singleton objects.
 */
package app.webview

/** States of one location request, held by MainViewModel's location state. */
sealed class LocationResult

object LocationLoadingState : LocationResult()

/** Location permission is denied. */
object LocationPermissionState : LocationResult()
