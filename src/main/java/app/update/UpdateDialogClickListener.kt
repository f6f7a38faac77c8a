/*
 * Handles both buttons of the update sheet: action 0 closes it, and any other value installs the
 * release. If an APK for this version already exists, it goes straight to the installer. Otherwise
 * a DownloadManager download into the app's external Downloads folder is enqueued, the button is
 * locked, progress is shown, and the completion receiver and progress poll are started.
 */
package app.update

import android.app.DownloadManager
import android.content.Context
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.view.View
import java.io.File

class UpdateDialogClickListener(
    private val dialog: UpdateDialogFragment,
    private val action: Int,
) : View.OnClickListener {

    override fun onClick(v: View) {
        when (action) {
            0 -> dialog.dismiss() // later
            else -> {
                // update now
                val dlRecv = dialog.downloadReceiver
                val ctx = dialog.requireContext()
                // The version code is part of the file name, and the fragment's completion
                // receiver rebuilds this same name to find the APK.
                val destFile = File(
                    ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                    "SafeWave-update-${dialog.info.versionCode}.apk",
                )

                // Reuse the APK cached for this version if present
                if (destFile.exists()) {
                    dialog.installApk(destFile)
                    return
                }

                val req = DownloadManager.Request(Uri.parse(dialog.info.downloadUrl))
                    .setTitle("Descargando SafeWave ${dialog.info.versionName}")
                    .setDescription("Actualización disponible")
                    .setDestinationUri(Uri.fromFile(destFile))
                    .setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE,
                    )
                    .setAllowedOverMetered(true)
                    .setAllowedOverRoaming(false)

                val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                // Storing the id lets the receiver and the progress poll match this download; a
                // value other than -1 also tells onDestroyView that the receiver is registered.
                dialog.downloadId = dm.enqueue(req)
                dialog.btnUpdate.isEnabled = false
                dialog.btnUpdate.text = "Descargando…"
                dialog.progressBar.visibility = View.VISIBLE
                dialog.tvProgress.visibility = View.VISIBLE

                val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    ReceiverRegistrar.register(ctx, dlRecv, filter)
                } else {
                    ctx.registerReceiver(dlRecv, filter)
                }
                // Starts the polling loop on the UI thread; it reschedules itself every 500 ms
                // while downloadId is set.
                dialog.progressBar.post(dialog.progressRunnable)
            }
        }
    }
}
