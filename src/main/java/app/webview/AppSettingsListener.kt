/*
 * Opens the system's application details screen for this package when the dialog button it is
 * attached to is pressed.
 */
package app.webview

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import app.wrapper.safewave.presentation.webview.MainActivity

/** Dialog button that opens this app's page in the system settings. */
class AppSettingsListener(private val activity: MainActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // The package URI tells the settings screen which app's details page to show.
        intent.data = Uri.fromParts("package", activity.packageName, null)
        activity.startActivity(intent)
    }
}
