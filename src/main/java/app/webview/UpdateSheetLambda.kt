/*
 * Runs one of two suspending jobs chosen by variant: it either collects the foreground-network
 * state flow into a WorkSyncCollector, or checks for an app update and shows the update in a
 * bottom sheet. The update check runs on the IO dispatcher. The sheet is then built and shown in
 * the caller's context, but only when an update exists and no fragment with the same tag is
 * already attached.
 */
package app.webview

import android.net.NetworkCapabilities
import android.os.Bundle
import app.network.NetworkInfoSource
import app.update.UpdateChecker
import app.update.UpdateDialogFragment
import app.wrapper.safewave.presentation.webview.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class UpdateSheetLambda(
	private val variant: Int,
	private val activity: MainActivity,
) {
	// Variant 0 collects the network state flow; any other variant checks for an update and shows the sheet.
	suspend operator fun invoke() {
		when (variant) {
			0 -> NetworkInfoSource(activity, NetworkCapabilities.NET_CAPABILITY_FOREGROUND).flow.collect(WorkSyncCollector(activity))
			else -> {
				val updateInfo = withContext(Dispatchers.IO) { UpdateChecker.fetchUpdate() }
				// Looking up the tag first keeps a repeated check from stacking a second sheet.
				if (updateInfo != null && activity.supportFragmentManager.findFragmentByTag("UpdateBottomSheet") == null) {
					val sheet = UpdateDialogFragment()
					val args = Bundle()
					// Quoting the changelog as a JSON string escapes its quotes, backslashes and
					// line breaks.
					val escapedChangelog = JSONObject.quote(updateInfo.changelog)
					// Numbers and booleans are written unquoted, so a version code of 42 appears
					// as 42 in the payload.
					val payload = StringBuilder().apply {
						append("{")
						append("\"version_code\":${updateInfo.versionCode},")
						append("\"version_name\":\"${updateInfo.versionName}\",")
						append("\"is_stable\":${updateInfo.isStable},")
						append("\"force_update\":${updateInfo.forceUpdate},")
						append("\"min_supported_code\":${updateInfo.minSupportedCode},")
						append("\"download_url\":\"${updateInfo.downloadUrl}\",")
						append("\"changelog\":$escapedChangelog")
						append("}")
					}.toString()
					// The whole payload reaches the sheet as one string argument.
					args.putString("update_info_json", payload)
					sheet.arguments = args
					sheet.show(activity.supportFragmentManager, "UpdateBottomSheet")
				}
			}
		}
	}
}
