/*
 * Runnable that either opens the QR scanner at once or asks for camera permission, depending on
 * the current grant.
 */
package tasks

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import app.wrapper.safewave.presentation.webview.MainActivity

/**
 * Starts the QR scanner, asking for the camera first when it is not granted (the answer
 * reaches PermissionResultCallback type 2).
 */
class ActivityTask(private val activity: MainActivity) : Runnable {
    override fun run() {
        // The grant is checked on every run, because it can be revoked between scans.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            activity.startQrScan()
        } else {
            // When permission is missing, no scan starts here; it depends on the launcher's
            // result.
            activity.cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }
}
