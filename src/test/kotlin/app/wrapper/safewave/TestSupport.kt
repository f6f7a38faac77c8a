/*
 * Shared helpers for the Robolectric tests: running the main looper, polling for background work,
 * starting MainActivity, building tokens for BackendStub, and dropping the AppDatabase singleton.
 * Work that starts on IO threads often finishes on the main thread, so waitFor runs idleMain on
 * every pass, and launchMain idles once so that tasks posted during start-up have run before the
 * test looks.
 */
package app.wrapper.safewave

import android.content.Intent
import android.os.Looper
import android.util.Base64
import app.wrapper.safewave.presentation.webview.MainActivity
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Runs the main looper's due tasks. */
fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Waits (bounded) for work on IO threads, running main-looper tasks meanwhile. */
fun waitFor(what: String, condition: () -> Boolean) {
    // The wait is capped at ten seconds; past that, check throws with the name of the condition.
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        // Sleeps 20 ms between checks, then runs any main-looper tasks the background work has
        // posted.
        Thread.sleep(20)
        idleMain()
    }
}

/** MainActivity as the app starts it: created, started, resumed, with its splash and view model. */
fun launchMain(intent: Intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idleMain() }

/** An unsigned JWT with the given exp (seconds) and user claims, as the web page's auth_token cookie holds. */
fun jwt(exp: Long, userId: Int = 7, userName: String = "Ana"): String {
    // JWT segments use URL-safe, unpadded, single-line Base64, and BackendStub decodes the middle
    // segment with a URL decoder.
    fun part(json: JSONObject) = Base64.encodeToString(json.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    // The third segment is fixed; BackendStub's authenticate never checks it and reads only exp,
    // user_id and user_name.
    return part(JSONObject().put("alg", "HS256").put("typ", "JWT")) + "." +
        part(JSONObject().put("exp", exp).put("user_id", userId).put("user_name", userName)) + ".c2lnbmF0dXJl"
}

/**
 * The exp claim is in seconds and set one hour ahead of now.
 */
fun validJwt() = jwt(System.currentTimeMillis() / 1000 + 3600)

/** Robolectric gives each test a new app, but AppDatabase's singleton outlives it: close and drop it. */
fun freshDatabase() {
    // The field is read by reflection, so this depends on AppDatabase keeping a static field named
    // INSTANCE.
    val field = app.wrapper.safewave.data.local.AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as? app.wrapper.safewave.data.local.AppDatabase)?.close()
    field.set(null, null)
}
