/*
 * One ActivityResultCallback class serves three launchers, and the integer type decides how the
 * untyped result is cast and handled. QR scan results are posted to the WebView as a mode 2
 * JsEvaluationTask. Location permission results answer the geolocation request that
 * GeoWebChromeClient stored on MainActivity. A camera permission result either starts scanning or
 * explains the denial. A type that does not match its result class fails with a ClassCastException
 * at the cast.
 */
package app.webview

import android.Manifest
import android.widget.Toast
import androidx.activity.result.ActivityResultCallback
import androidx.appcompat.app.AlertDialog
import app.wrapper.safewave.presentation.webview.MainActivity
import com.journeyapps.barcodescanner.ScanIntentResult

class PermissionResultCallback<T>(private val activity: MainActivity, private val type:
    // 0 = resultado del escaneo QR
    // 1 = permisos de ubicación / GPS
    // 2 = permiso de cámara
Int) : ActivityResultCallback<T> {
    override fun onActivityResult(result: T) {
        when (type) {
            0 -> {
                // Lógica de escaneo QR
                val qrResult = result as ScanIntentResult
                val contents = qrResult.contents
                // Null contents means the scan returned nothing, such as a cancelled scan, and is
                // ignored. The trimmed text reaches the page on the WebView's thread.
                if (contents != null) {
                    val clean = contents.trim()
                    activity.binding.webView.post(JsEvaluationTask(clean, activity, 2))
                }
            }
            1 -> {
                // Lógica de GPS
                val perms = result as Map<String, Boolean>
                val viewModel = activity.viewModel

                // Missing map entries count as denied, and either precise or approximate location
                // is enough to grant.
                val fine = perms[Manifest.permission.ACCESS_FINE_LOCATION] ?: false
                val coarse = perms[Manifest.permission.ACCESS_COARSE_LOCATION] ?: false
                val postNotif = perms[Manifest.permission.POST_NOTIFICATIONS]

                if (fine || coarse) {
                    viewModel.locationPermissionState.value = true
                    // The stored origin is answered with retain false. Both fields are then
                    // cleared, so a later result cannot answer the same request again.
                    activity.geolocationCallback?.invoke(activity.pendingGeolocationOrigin, true, false)
                    activity.geolocationCallback = null
                    activity.pendingGeolocationOrigin = null
                } else {
                    viewModel.locationPermissionState.value = false
                    // On denial the UI state also switches to LocationPermissionState, besides the
                    // permission flag.
                    viewModel._uiStateMutable.value = LocationPermissionState
                    activity.geolocationCallback?.invoke(activity.pendingGeolocationOrigin, false, false)
                    activity.geolocationCallback = null
                    activity.pendingGeolocationOrigin = null
                }
            }
            else -> {
                // Lógica de Permiso de Cámara
                val granted = result as Boolean
                if (granted) {
                    activity.startQrScan()
                } else {
                    // A denial with no rationale to show is treated as permanent, so the user is
                    // sent to app settings. Otherwise a toast explains why the camera is needed.
                    if (!activity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                        val builder = AlertDialog.Builder(activity)
                        builder.setTitle("Permiso de Cámara Requerido")
                        builder.setMessage("Has denegado permanentemente el acceso a la cámara. Para poder escanear códigos QR, necesitas habilitarlo desde los ajustes de la aplicación.")
                        builder.setPositiveButton("Ir a Ajustes", AppSettingsListener(activity))
                        builder.setNegativeButton("Cancelar", null)
                        // Not cancelable, so the dialog closes only through one of its two
                        // buttons.
                        builder.setCancelable(false)
                        builder.create().show()
                    } else {
                        Toast.makeText(activity, "Se requiere la cámara para escanear el Código de Invitación.", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }
}
