/*
 * Robolectric tests of the SafeWaveNative bridge. Each test launches MainActivity against the
 * AppHost backend, takes the registered WebAppInterface from the WebView shadow, and calls its
 * methods as the page would. It then checks the stored session, the view model's session state,
 * cookies, WebView loads and toasts. Bridge methods answer with JSON text or with the strings true
 * and false, which the tests parse or compare directly.
 */
package app.wrapper.safewave

import android.os.Build
import android.webkit.CookieManager
import app.webview.ActiveSessionState
import app.webview.NoSessionState
import app.wrapper.safewave.core.Constants
import app.wrapper.safewave.data.model.SessionData
import app.wrapper.safewave.presentation.webview.MainActivity
import app.wrapper.safewave.presentation.webview.WebAppInterface
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.AppHost

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    /**
     * JUnit builds a new instance for each test method, so this runs once per test.
     */
    private val backend = AppHost.start()
    private lateinit var activity: MainActivity
    private lateinit var bridge: WebAppInterface

    @Before
    fun launch() {
        activity = launchMain().get()
        // The cast fails if anything other than a WebAppInterface is registered under
        // SafeWaveNative.
        bridge = shadowOf(activity.binding.webView).getJavascriptInterface("SafeWaveNative") as WebAppInterface
    }

    /**
     * Carries all four SessionData keys, so fromJson accepts it.
     */
    private val sessionJson = """{"token":"tok-1","userId":"7","email":"ana@example.com","userName":"Ana"}"""

    @Test
    fun saveSessionStoresItAndRegistersForPush() {
        CookieManager.getInstance().setCookie(Constants.API_BASE_URL, "auth_token=" + validJwt())
        // The count before the save is the baseline, so the wait below detects a new registration
        // whatever the backend already held.
        val tokensBefore = backend.fcmTokens.size
        assertTrue(JSONObject(bridge.saveSession(sessionJson)).getBoolean("success"))
        val session = SessionData("tok-1", "7", "ana@example.com", "Ana")
        assertEquals(session, activity.authTokenStorage.getSession())
        assertEquals(ActiveSessionState(session), activity.viewModel.sessionState.value)
        // Round trip: the JSON that getSession returns parses back to the same session.
        assertEquals(session, SessionData.fromJson(bridge.getSession()))
        assertEquals("true", bridge.hasValidSession())
        // The registration does not complete within saveSession, so it is waited for rather than
        // asserted at once.
        waitFor("FCM registration") { backend.fcmTokens.size > tokensBefore }
    }

    @Test
    fun invalidSessionIsRefusedAndNothingStored() {
        // Without a token or userId, fromJson gives null and the bridge refuses the session.
        val answer = JSONObject(bridge.saveSession("""{"email":"ana@example.com"}"""))
        assertFalse(answer.getBoolean("success"))
        assertEquals("Formato de sesion invalido", answer.getString("error"))
        // Text that is not JSON gets the same error as JSON that lacks the keys.
        assertEquals("Formato de sesion invalido", JSONObject(bridge.saveSession("not json")).getString("error"))
        assertNull(activity.authTokenStorage.getSession())
        // With no stored session, getSession answers with an error object rather than null.
        assertEquals("No hay sesion activa", JSONObject(bridge.getSession()).getString("error"))
        assertEquals("false", bridge.hasValidSession())
    }

    @Test
    fun logoutAndClearSessionSignOutAndReloadTheWebApp() {
        // Both sign-out methods go through the same steps, each after a fresh save, so either one
        // must undo all of them.
        for (signOut in listOf(bridge::logout, bridge::clearSession)) {
            bridge.saveSession(sessionJson)
            // A page cookie and a blank page make the sign-out's effects visible: the cookie must
            // disappear and the WebView must load PWA_URL again.
            CookieManager.getInstance().setCookie(Constants.PWA_URL, "auth_token=abc")
            activity.binding.webView.loadUrl("about:blank")
            assertTrue(JSONObject(signOut()).getBoolean("success"))
            // Part of the sign-out runs on the main looper, so the looper is idled before the
            // results are checked.
            idleMain()
            assertNull(activity.authTokenStorage.getSession())
            assertEquals(NoSessionState, activity.viewModel.sessionState.value)
            assertNull(CookieManager.getInstance().getCookie(Constants.PWA_URL))
            assertTrue(shadowOf(activity.binding.webView).wasClearCacheCalled())
            assertEquals(Constants.PWA_URL, shadowOf(activity.binding.webView).lastLoadedUrl)
        }
    }

    @Test
    fun toastDeviceInfoRetryAndLogPath() {
        // A 200-character message must come back as its first 150 characters, so the bridge cuts
        // toast text at 150.
        bridge.showToast("a".repeat(200))
        idleMain()
        assertEquals("a".repeat(150), ShadowToast.getTextOfLatestToast())

        val info = JSONObject(bridge.getDeviceInfo())
        assertEquals("Android", info.getString("platform"))
        assertEquals(Build.MODEL, info.getString("model"))
        // The same 1.0.2 appears in Constants.CUSTOM_USER_AGENT_SUFFIX, and this test expects the
        // value here to match it.
        assertEquals("1.0.2", info.getString("appVersion"))

        // Loading the error page first means the later PWA_URL load can only come from retryLoad.
        activity.binding.webView.loadUrl("file:///android_asset/error.html")
        bridge.retryLoad()
        idleMain()
        assertEquals(Constants.PWA_URL, shadowOf(activity.binding.webView).lastLoadedUrl)

        // In this build, the bridge answers with this text instead of a file path.
        assertEquals("not available in production", JSONObject(bridge.getLogFilePath()).getString("logPath"))
    }
}
