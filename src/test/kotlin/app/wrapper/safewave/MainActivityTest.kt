package app.wrapper.safewave

import app.wrapper.safewave.core.Constants
import app.wrapper.safewave.presentation.webview.WebAppInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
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
    }
}
