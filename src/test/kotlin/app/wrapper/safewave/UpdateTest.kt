/*
 * Checks the in-app update flow against BackendStub's update feed: which releases UpdateChecker
 * offers, the bottom sheet MainActivity shows on start, and the Update button's path through
 * DownloadManager to an install intent with a content URI. Each test puts feed JSON built by
 * release() into the stub, starts MainActivity through sheet(), and then drives Robolectric's
 * DownloadManager shadow by hand, setting progress and status and sending ACTION_DOWNLOAD_COMPLETE
 * broadcasts. The feed lives on the process-wide stub, so @After empties it, and later starts get
 * a 404.
 */
package app.wrapper.safewave

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import androidx.core.content.FileProvider
import app.update.UpdateChecker
import app.update.UpdateDialogFragment
import app.webview.UpdateSheetLambda
import app.wrapper.safewave.presentation.webview.MainActivity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AppHost

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @Before
    fun host() {
        AppHost.start()
        // FileProvider keeps its roots (this test's temp dirs) in a static cache across tests
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun noRelease() {
        // A feed left set would make the start of any later MainActivity, here or in other tests,
        // show a sheet.
        AppHost.backend.release = null
    }

    /**
     * By default the release has version code 10005, is stable and optional, and sets no minimum.
     * JSONObject.quote escapes quotes, backslashes and newlines, so the feed stays valid JSON for
     * any changelog.
     */
    private fun release(code: Int = 10005, stable: Boolean = true, force: Boolean = false, min: Int = 0, changelog: String = "Mejoras") =
        """{"version_code":$code,"version_name":"1.1.0","is_stable":$stable,"force_update":$force,"min_supported_code":$min,""" +
            """"download_url":"http://127.0.0.1:1/release.apk","changelog":${org.json.JSONObject.quote(changelog)}}"""

    /** MainActivity started with [json] in the feed, and the sheet its own start showed. */
    private fun sheet(json: String = release()): Pair<MainActivity, UpdateDialogFragment> {
        AppHost.backend.release = json
        val activity = launchMain().get()
        // The sheet appears only after the feed has been fetched in the background, so it is
        // polled for.
        waitFor("the update sheet") { activity.supportFragmentManager.findFragmentByTag("UpdateBottomSheet") != null }
        // Draining the started activities means later reads of nextStartedActivity see only the
        // intents the test itself causes.
        while (shadowOf(activity).nextStartedActivity != null) { } // the start's permission request
        return activity to activity.supportFragmentManager.findFragmentByTag("UpdateBottomSheet") as UpdateDialogFragment
    }

    private fun assertInstallIntent(intent: Intent) {
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The APK must be handed over through the app's FileProvider authority, never as a file
        // URI.
        assertEquals("content", intent.data!!.scheme)
        assertEquals("app.wrapper.safewave.fileprovider", intent.data!!.authority)
    }

    @Test
    fun checkOffersOnlyNewerStableOrRequiredReleases() {
        // Sets the feed and fetches from the stub within the same call.
        fun check(json: String?) = AppHost.backend.run { release = json; UpdateChecker.fetchUpdate() }
        // With no release, the feed answers 404 and the check gives null.
        assertNull(check(null))
        // A release that is not newer than the installed app is not offered.
        assertNull(check(release(code = 10002)))
        // An unstable release is skipped unless it is required.
        assertNull(check(release(stable = false)))
        assertFalse(check(release())!!.forceUpdate)
        // force_update gets even an unstable release offered, marked as forced.
        assertTrue(check(release(stable = false, force = true))!!.forceUpdate)
        // A min_supported_code above the installed version also forces the update, without
        // force_update being set.
        assertTrue(check(release(stable = false, min = 10003))!!.forceUpdate)
    }

    @Test
    fun startShowsTheSheetOnceWithVersionAndChangelog() {
        // The quotes, newline and backslash check that the changelog survives JSON escaping and is
        // shown exactly as sent.
        val (activity, sheet) = sheet(release(changelog = "Arreglo del \"pánico\"\nRuta C:\\users"))
        assertTrue(sheet.tvVersion.text.endsWith("1.1.0 disponible"))
        assertEquals("Arreglo del \"pánico\"\nRuta C:\\users", sheet.tvChangelog.text.toString())
        // Running the update check again on the same activity must not add a second sheet.
        runBlocking { UpdateSheetLambda(1, activity)() }
        idleMain()
        assertEquals(1, activity.supportFragmentManager.fragments.count { it.tag == "UpdateBottomSheet" })
    }

    @Test
    fun laterDismissesOrIsHiddenWhenForced() {
        val (activity, sheet) = sheet()
        // An optional update can be dismissed.
        assertTrue(sheet.isCancelable)
        sheet.btnLater.performClick()
        idleMain()
        assertNull(activity.supportFragmentManager.findFragmentByTag("UpdateBottomSheet"))

        // A forced release on a second activity hides Later and makes the sheet impossible to
        // cancel.
        val forced = sheet(release(force = true)).second
        assertEquals(View.GONE, forced.btnLater.visibility)
        assertFalse(forced.isCancelable)
    }

    @Test
    fun updateNowReusesTheDownloadedApkOnlyForItsOwnVersion() {
        val (first, firstSheet) = sheet()
        download(first, firstSheet, DownloadManager.STATUS_SUCCESSFUL)
        assertInstallIntent(shadowOf(first).nextStartedActivity)
        val downloads = shadowOf(first.getSystemService(DownloadManager::class.java))

        val (same, sameSheet) = sheet()
        // With the APK for this version already downloaded, the button installs at once, and the
        // request count stays at 1.
        sameSheet.btnUpdate.performClick()
        assertInstallIntent(shadowOf(same).nextStartedActivity)
        assertEquals(1, downloads.requestCount)

        // A newer version code has no APK on disk, so it starts a second download and no install
        // yet.
        val (newer, newerSheet) = sheet(release(code = 10006))
        newerSheet.btnUpdate.performClick()
        assertNull(shadowOf(newer).nextStartedActivity)
        assertEquals(2, downloads.requestCount)
    }

    /** Clicks "update now" with no cached APK, checks the request and one progress poll, then ends the download. */
    private fun download(activity: MainActivity, sheet: UpdateDialogFragment, status: Int) {
        sheet.btnUpdate.performClick()
        val dm = shadowOf(activity.getSystemService(DownloadManager::class.java))
        // The sheet stores its request's id in downloadId, which is how the shadow request is
        // found.
        val request = shadowOf(dm.getRequest(sheet.downloadId))
        // With 2048 of 4096 bytes the poll should show 50%, and the sizes in KB: 2048/1024 = 2 and
        // 4096/1024 = 4.
        request.setTotalSize(4096)
        request.setBytesSoFar(2048)
        // Lets the sheet's progress poll run on the main looper.
        idleMain()
        assertEquals("Descargando SafeWave 1.1.0", request.title)
        assertEquals("Actualización disponible", request.description)
        // The file name carries the version code, which lets the same version reuse the APK and
        // makes a newer version download again.
        assertEquals(Uri.fromFile(File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "SafeWave-update-10005.apk")), request.destination)
        assertFalse(sheet.btnUpdate.isEnabled)
        assertEquals(View.VISIBLE, sheet.progressBar.visibility)
        assertEquals(View.VISIBLE, sheet.tvProgress.visibility)
        assertEquals("50%  (2 KB / 4 KB)", sheet.tvProgress.text.toString())
        request.status = status
        // A successful download must leave a file at the destination for the install to open.
        if (status == DownloadManager.STATUS_SUCCESSFUL) File(request.destination.path!!).writeText("apk")
        // A completion for another id must be ignored: no install starts and the button stays
        // disabled.
        complete(activity, sheet.downloadId + 1)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(sheet.btnUpdate.isEnabled)
        complete(activity, sheet.downloadId)
    }

    private fun complete(activity: MainActivity, id: Long) {
        // Sends the broadcast DownloadManager sends when a download ends, then idles so the
        // receiver runs.
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        idleMain()
    }

    @Test
    fun updateNowDownloadsThenInstalls() {
        val (activity, sheet) = sheet()
        download(activity, sheet, DownloadManager.STATUS_SUCCESSFUL)
        assertInstallIntent(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun failedDownloadOffersRetry() {
        val (activity, sheet) = sheet()
        download(activity, sheet, DownloadManager.STATUS_FAILED)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(sheet.btnUpdate.isEnabled)
        // After a failure, the button becomes a retry and the progress bar is hidden.
        assertEquals("Reintentar", sheet.btnUpdate.text.toString())
        assertEquals(View.GONE, sheet.progressBar.visibility)
        assertEquals("Descarga fallida", sheet.tvProgress.text.toString())

        // The retry installs once; a sheet closed mid-download installs nothing when it ends.
        download(activity, sheet, DownloadManager.STATUS_SUCCESSFUL)
        assertInstallIntent(shadowOf(activity).nextStartedActivity)
        // A second read gives null, so the retry installed exactly once.
        assertNull(shadowOf(activity).nextStartedActivity)
        val (other, closed) = sheet(release(code = 10006))
        closed.btnUpdate.performClick()
        val id = closed.downloadId
        shadowOf(shadowOf(other.getSystemService(DownloadManager::class.java)).getRequest(id)).status = DownloadManager.STATUS_SUCCESSFUL
        // The sheet is closed with Later after its download is marked done but before the
        // completion broadcast arrives.
        closed.btnLater.performClick()
        idleMain()
        complete(other, id)
        // The completion that arrives after the sheet has gone must start no install.
        assertNull(shadowOf(other).nextStartedActivity)
    }
}
