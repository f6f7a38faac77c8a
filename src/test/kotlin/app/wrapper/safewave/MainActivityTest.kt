package app.wrapper.safewave

import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import app.wrapper.safewave.core.Constants
import app.wrapper.safewave.core.Constants.PWA_URL
import app.wrapper.safewave.presentation.webview.MainActivity
import app.wrapper.safewave.presentation.webview.WebAppInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboWebSettings
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSslErrorHandler
import stubs.AppHost

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun host() {
        AppHost.start()
    }

    @Test
    fun startsLoadingTheWebAppWithTheBridge() {
        val activity = launchMain().get()
        val webView = shadowOf(activity.binding.webView)
        assertEquals(Constants.PWA_URL, webView.lastLoadedUrl)
        assertTrue(webView.getJavascriptInterface("SafeWaveNative") is WebAppInterface)
        val settings = activity.binding.webView.settings as RoboWebSettings
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled && settings.geolocationEnabled)
        assertFalse(settings.allowFileAccess || settings.allowContentAccess)
        assertTrue(settings.userAgentString.endsWith(Constants.CUSTOM_USER_AGENT_SUFFIX))
    }

    @Test
    fun notificationTapsOpenTheAlertAndTheChatAgainOnTheNextPageLoad() {
        val activity = launchMain(intent { putExtra("open_chat_node_id", "a\"b"); putExtra("alertId", "9") }).get()
        val webView = activity.binding.webView
        val chat = "if(window.openNodeChat) window.openNodeChat(\"a\\\"b\");"
        val alert = "if(typeof openReportDetailModal === 'function') openReportDetailModal(\"9\");"
        assertEquals(listOf(chat, alert), scriptsOf(webView).filter { "open" in it })
        assertEquals("a\"b", activity.openChatNodeId)
        repeat(2) { shadowOf(webView).webViewClient.onPageFinished(webView, PWA_URL) }
        assertEquals(2, scriptsOf(webView).count { it == chat })
        assertNull(activity.openChatNodeId)
    }

    @Test
    fun deepLinksLoadOnlyUnderAnAllowedPrefix() {
        val link = PWA_URL + "alerts?id=3"
        val controller = launchMain(intent { setAction(Intent.ACTION_VIEW).setData(Uri.parse(link)) })
        val webView = shadowOf(controller.get().binding.webView)
        assertEquals(link, webView.lastLoadedUrl)
        val origin = Constants.ALLOWED_DOMAINS[0]
        for ((url, loaded) in listOf(origin + ".evil.example/" to PWA_URL, "$origin#x" to "$origin#x", null to PWA_URL)) {
            controller.newIntent(intent { if (url != null) setAction(Intent.ACTION_VIEW).setData(Uri.parse(url)) })
            assertEquals(loaded, webView.lastLoadedUrl)
        }
    }

    @Test
    fun pageRulesBlockForeignUrlsAndShowTheErrorPage() {
        val activity = launchMain().get()
        val webView = activity.binding.webView
        val shadow = shadowOf(webView)
        val client = shadow.webViewClient
        assertFalse(client.shouldOverrideUrlLoading(webView, request(PWA_URL + "map")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.com/")))
        client.onReceivedError(webView, request(PWA_URL + "app.js", mainFrame = false), ERROR)
        assertEquals(PWA_URL, shadow.lastLoadedUrl)
        client.onReceivedError(webView, request(PWA_URL), ERROR)
        assertEquals(ERROR_PAGE, shadow.lastLoadedUrl)
        webView.loadUrl(PWA_URL)
        val handler = Shadow.newInstanceOf(SslErrorHandler::class.java)
        client.onReceivedSslError(webView, handler, null)
        assertTrue(Shadow.extract<ShadowSslErrorHandler>(handler).wasCancelCalled())
        assertEquals(ERROR_PAGE, shadow.lastLoadedUrl)
    }

    @Test
    fun pageLoadStoresAChangedTokenAndRegistersFcmOnceIn5s() {
        val activity = launchMain().get()
        val webView = activity.binding.webView
        val fcm = AppHost.backend.fcmTokens
        val finish = { shadowOf(webView).webViewClient.onPageFinished(webView, "$PWA_URL#home") }
        fun signIn(userId: Int) = jwt(now() + 3600, userId).also { signedIn(it); finish() }
        signIn(801)
        waitFor("FCM registration") { fcm.any { it.user.id == 801 } }
        val registeredAt = activity.lastFcmRegistrationTime
        assertEquals(signIn(802), activity.authTokenStorage.getAuthToken())
        assertEquals(registeredAt, activity.lastFcmRegistrationTime) // within 5 s: no registration
        activity.lastFcmRegistrationTime -= 5_000
        finish() // unchanged token: no registration
        assertEquals(registeredAt - 5_000, activity.lastFcmRegistrationTime)
        signIn(803)
        waitFor("second FCM registration") { fcm.any { it.user.id == 803 } }
        assertEquals(listOf(801, 803), fcm.map { it.user.id }.filter { it in 801..803 })
    }

    @Test
    fun resumeWithATokenExpiredByNowClearsWebDataAndReloadsHome() {
        val controller = launchMain()
        val webView = shadowOf(controller.get().binding.webView)
        for (token in listOf(validJwt(), "x.!!!.y")) {
            signedIn(token)
            controller.pause().resume()
            assertEquals("auth_token=$token", CookieManager.getInstance().getCookie(PWA_URL))
        }
        assertTrue(webView.wasOnPauseCalled() && webView.wasOnResumeCalled())
        assertFalse(webView.wasClearCacheCalled())
        controller.get().binding.webView.loadUrl("about:blank")
        signedIn(jwt(now()))
        controller.pause().resume()
        assertNull(CookieManager.getInstance().getCookie(PWA_URL))
        assertTrue(webView.wasClearCacheCalled() && webView.wasClearHistoryCalled())
        assertEquals(PWA_URL, webView.lastLoadedUrl)
    }

    @Test
    fun backGoesThroughTheHistoryThenLeaves() {
        val activity = launchMain().get()
        val webView = shadowOf(activity.binding.webView)
        webView.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, webView.goBackInvocations)
        assertFalse(activity.isFinishing)
        webView.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, webView.goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    private val ERROR_PAGE = "file:///android_asset/error.html"

    private val ERROR = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    private fun now() = System.currentTimeMillis() / 1000

    private fun signedIn(token: String) = CookieManager.getInstance().setCookie(PWA_URL, "auth_token=$token")

    private fun intent(extras: Intent.() -> Unit) =
        Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).apply(extras)

    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
