/*
 * Reads optional settings from system properties into the AppHost backend and the launch intent,
 * takes the activity through setup, and lets IO and main-thread work settle. It then reads the
 * WebView shadow and the activity's fragments and prints them.
 */
package app.wrapper.safewave

import android.content.Intent
import android.net.Uri
import android.os.Looper
import app.wrapper.safewave.presentation.webview.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AppHost

/**
 * The app's start on this machine, with Robolectric as its host (README): starts the backend
 * stand-in, launches MainActivity through the app's own manifest and prints what the app did.
 * Optional: -Dstart.url=<deep link>, -Dstart.extras=key=value,..., -Dstart.release=<release JSON file>.
 * It asserts nothing and is no test.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val backend = AppHost.start()
        // The file's whole text replaces backend.release before the activity starts, so the update
        // check reads that text.
        System.getProperty("start.release")?.let { backend.release = File(it).readText() }
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        // With start.url set, the intent becomes ACTION_VIEW with that URI as its data, as a deep
        // link arrives.
        System.getProperty("start.url")?.let { intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it)) }
        // Each pair splits at its first =, so a=b=c gives extra a the value b=c; entries without =
        // are dropped, and every value is a String.
        System.getProperty("start.extras")?.split(",")?.filter { "=" in it }
            ?.forEach { intent.putExtra(it.substringBefore("="), it.substringAfter("=")) }

        // setup takes the activity through create, start, postCreate, resume and visible in that
        // order.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        Thread.sleep(1000) // the update check runs on an IO thread
        // Running the queued main-looper tasks after the sleep lets work posted back from the IO
        // thread reach the UI before any state is read.
        shadowOf(Looper.getMainLooper()).idle()

        val webView = shadowOf(activity.binding.webView)
        println("backend stand-in:     ${backend.baseUrl}")
        println("loaded URL:           ${webView.lastLoadedUrl}")
        // Prints null when nothing is registered under that name.
        println("bridge registered as: SafeWaveNative -> ${webView.getJavascriptInterface("SafeWaveNative")?.javaClass?.name}")
        println("scripts evaluated:    ${webView.lastEvaluatedJavascript ?: "none"}")
        println("permissions asked:    ${shadowOf(activity).lastRequestedPermission?.requestedPermissions?.joinToString() ?: "none"}")
        // Only a fragment still held under that tag after the looper went idle counts.
        println("update sheet shown:   ${activity.supportFragmentManager.findFragmentByTag("UpdateBottomSheet") != null}")
    }
}
