/*
 * Fetches the latest release description as JSON from a remote endpoint. It turns that description
 * into an UpdateInfo only when the release should be offered to this build. Any network, HTTP or
 * parsing failure becomes null, so callers read null as no update.
 */
package app.update

import app.wrapper.safewave.update.UpdateInfo
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object UpdateChecker {

    fun fetchUpdate(): UpdateInfo? {
        return try {
            val conn = (URL(UpdateEndpoints.CHECK_URL)
                .openConnection() as HttpURLConnection).apply {
                requestMethod  = "GET"
                connectTimeout = 5000
                readTimeout    = 5000
                setRequestProperty("User-Agent", "SafeWave-Android/1.0.2")
                setRequestProperty("Accept", "application/json")
            }

            // Redirects and error statuses are not followed up; anything but 200 yields null.
            if (conn.responseCode != 200) { conn.disconnect(); return null }

            val body = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()
            val json = JSONObject(body)

            val remoteCode   = json.getInt("version_code")
            val isStable     = json.getBoolean("is_stable")
            val forceUpdate  = json.optBoolean("force_update", false)
            val minSupported = json.optInt("min_supported_code", 0)

            // 10002 is the version code of this build.
            // Skip prerelease builds — only update to stable or forced releases
            if (remoteCode <= 10002) return null
            // A non-stable release is still offered when it is forced, or when this build (10002)
            // is below min_supported_code; for example, remote 10005, unstable, with a minimum of
            // 10003 passes.
            if (!isStable && !forceUpdate && 10002 >= minSupported) return null

            // forceUpdate is also set when this build has fallen below the minimum supported code,
            // even if the server flag is false.
            UpdateInfo(
                versionCode      = remoteCode,
                versionName      = json.getString("version_name"),
                isStable         = isStable,
                forceUpdate      = forceUpdate || 10002 < minSupported,
                minSupportedCode = minSupported,
                downloadUrl      = json.getString("download_url"),
                changelog        = json.optString("changelog", "")
            )
        } catch (e: Exception) {
            null
        }
    }
}
