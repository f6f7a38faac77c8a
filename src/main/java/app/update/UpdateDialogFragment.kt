/*
 * Shows an available update in a bottom sheet, drives its download and launches the package
 * installer. onViewCreated builds the UpdateInfo from a JSON string argument, and the click
 * listener enqueues the download. A polled runnable and a completion broadcast receiver then share
 * downloadId to track that single download. A downloadId of -1 means nothing is in flight and also
 * decides whether onDestroyView unregisters the receiver. A forced update hides the later button
 * and cannot be dismissed.
 */
package app.update

import androidx.core.content.FileProvider
import app.util.jsonBoolean
import app.util.jsonInt
import app.util.jsonString
import app.wrapper.safewave.R
import app.wrapper.safewave.update.UpdateInfo
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import java.io.File
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class UpdateDialogFragment : BottomSheetDialogFragment() {

    lateinit var info: UpdateInfo
    /**
     * Id of the running DownloadManager download, or -1 when none is running; the click listener
     * sets it and the receiver clears it.
     */
    var downloadId = -1L

    lateinit var tvVersion: TextView
    lateinit var tvChangelog: TextView
    lateinit var btnUpdate: Button
    lateinit var btnLater: Button
    lateinit var progressBar: ProgressBar
    lateinit var tvProgress: TextView

    /**
     * Polls DownloadManager for the current download's byte counts and mirrors them on the
     * progress bar and label.
     */
    val progressRunnable = object : Runnable {
        override fun run() {
            val dm = requireContext().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val cursor = dm.query(DownloadManager.Query().setFilterById(downloadId))
            if (cursor.moveToFirst()) {
                val downloaded = cursor.getLong(
                    cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR),
                )
                val total = cursor.getLong(
                    cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES),
                )
                // Total size can be non-positive while still unknown, so the views are left
                // unchanged then; for example, 2560 KB of 10240 KB shows 25%.
                if (total > 0) {
                    val pct = (downloaded * 100 / total).toInt()
                    progressBar.progress = pct
                    tvProgress.text = "$pct%  (${downloaded / 1024} KB / ${total / 1024} KB)"
                }
            }
            cursor.close()
            // Reschedules itself every 500 ms until the receiver resets downloadId to -1.
            if (downloadId != -1L) progressBar.postDelayed(this, 500)
        }
    }

    companion object {
        private const val ARG_JSON = "update_info_json"
    }

    fun installApk(file: File) {
        val context = requireContext()
        // The URI authority is the package name followed by .fileprovider; the content URI plus
        // the read-grant flag lets the installer open the app-private APK.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
        startActivity(intent)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.bottom_sheet_update, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Parse update info from the arguments
        val json = requireArguments().getString(ARG_JSON, "")
        // Fields are read with the app.util json helpers rather than JSONObject, and
        // backslash-escaped quotes in the changelog become plain quotes afterwards.
        info = UpdateInfo(
            versionCode      = jsonInt(json, "version_code"),
            versionName      = jsonString(json, "version_name"),
            isStable         = jsonBoolean(json, "is_stable"),
            forceUpdate      = jsonBoolean(json, "force_update"),
            minSupportedCode = jsonInt(json, "min_supported_code"),
            downloadUrl      = jsonString(json, "download_url"),
            changelog        = jsonString(json, "changelog").replace("\\\"", "\""),
        )

        // Bind views
        tvVersion   = view.findViewById(R.id.tv_update_version)
        tvChangelog = view.findViewById(R.id.tv_update_changelog)
        btnUpdate   = view.findViewById(R.id.btn_update_now)
        btnLater    = view.findViewById(R.id.btn_update_later)
        progressBar = view.findViewById(R.id.progress_download)
        tvProgress  = view.findViewById(R.id.tv_download_progress)

        tvVersion.text   = "SafeWave ${info.versionName} disponible"
        tvChangelog.text = info.changelog
        // A forced update blocks dismissal by the back button; the outside-tap block is set on the
        // dialog below.
        isCancelable     = !info.forceUpdate

        btnLater.visibility = if (info.forceUpdate) View.GONE else View.VISIBLE
        btnLater.setOnClickListener(UpdateDialogClickListener(this, 0))
        btnUpdate.setOnClickListener(UpdateDialogClickListener(this, 1))

        if (info.forceUpdate) {
            dialog?.setCanceledOnTouchOutside(false)
        }
    }

    override fun onDestroyView() {
        // Stops the poll, and unregisters the receiver only while a download is still pending,
        // because the receiver unregisters itself once one finishes.
        progressBar.removeCallbacks(progressRunnable)
        if (downloadId != -1L) requireContext().unregisterReceiver(downloadReceiver)
        super.onDestroyView()
    }

    /**
     * Reacts to DownloadManager completion broadcasts, which arrive for every download. It either
     * installs the finished APK or restores the button for a retry.
     */
    val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            // Ignores completions of other downloads.
            if (id != downloadId) return
            progressBar.removeCallbacks(progressRunnable)
            // The download is over: a retry registers the receiver anew.
            downloadId = -1L
            ctx.unregisterReceiver(this)

            val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val cursor = dm.query(DownloadManager.Query().setFilterById(id))
            // If the download record is gone, the sheet stays in its downloading state.
            if (!cursor.moveToFirst()) { cursor.close(); return }

            val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            cursor.close()

            // Any other status leaves the UI as it is.
            when (status) {
                DownloadManager.STATUS_SUCCESSFUL -> {
                    // Rebuilds the same versioned path the click listener downloaded to.
                    val file = File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "SafeWave-update-${info.versionCode}.apk")
                    installApk(file)
                }
                DownloadManager.STATUS_FAILED -> {
                    btnUpdate.isEnabled = true
                    btnUpdate.text = "Reintentar"
                    progressBar.visibility = View.GONE
                    tvProgress.text = "Descarga fallida"
                }
            }
        }
    }
}
