/*
 * Failure case of LocationResult holding a message; prints as Error(message=...).
 */
package app.webview

data class LocationError(val message: String) : LocationResult() {
    override fun toString(): String = "Error(message=$message)"
}
