package app.wrapper.safewave

import android.Manifest.permission.*
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED as NO
import android.content.pm.PackageManager.PERMISSION_GRANTED as YES
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.os.Looper
import android.provider.Settings
import android.webkit.GeolocationPermissions
import androidx.appcompat.app.AlertDialog
import app.webview.LocationError
import app.webview.LocationPermissionState
import app.webview.LocationSuccess
import app.wrapper.safewave.presentation.webview.MainActivity
import app.wrapper.safewave.presentation.webview.WebAppInterface
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLocationManager
import org.robolectric.shadows.ShadowToast
import stubs.AppHost
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LocationQrTest {
    @Before
    fun host() {
        AppHost.start()
    }

    private val SCAN = "com.google.zxing.client.android.SCAN"
    private val app get() = shadowOf(getApplication())
    private fun bridge(a: MainActivity) = shadowOf(a.binding.webView).getJavascriptInterface("SafeWaveNative") as WebAppInterface
    private fun scripts(a: MainActivity, text: String) = scriptsOf(a.binding.webView).filter { text in it }
    private fun asked(a: MainActivity) = shadowOf(a).lastRequestedPermission?.requestedPermissions?.toList()
    private fun started(a: MainActivity, action: String) = generateSequence { shadowOf(a).nextStartedActivityForResult }.first { it.intent.action == action }.intent
    private fun gps(a: MainActivity) = shadowOf(a.getSystemService(LocationManager::class.java))

    /** The permission controller's answer to the newest request, as the system returns it. */
    private fun answer(a: MainActivity, vararg grants: Int) = started(a, "android.content.pm.action.REQUEST_PERMISSIONS").let {
        shadowOf(a).receiveResult(it, RESULT_OK, Intent(it).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", grants))
    }

    @Test
    fun startUpPermissionResultsAnswerThePagesGeolocationPrompt() {
        val a = launchMain().get()
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, POST_NOTIFICATIONS), asked(a))
        answer(a, NO, NO, NO)
        assertEquals(false, a.viewModel.locationPermissionState.value)
        assertSame(LocationPermissionState, a.viewModel.uiState.value)
        val answers = mutableListOf<String>()
        val prompt = GeolocationPermissions.Callback { o, allow, keep -> answers += "$o $allow $keep" }
        val chrome = shadowOf(a.binding.webView).webChromeClient
        for (grant in intArrayOf(NO, YES)) {
            chrome.onGeolocationPermissionsShowPrompt("https://page", prompt) // kept, permission asked
            if (grant == YES) app.grantPermissions(ACCESS_COARSE_LOCATION)
            answer(a, NO, grant, NO)
            assertNull(a.geolocationCallback)
        }
        assertEquals(true, a.viewModel.locationPermissionState.value)
        chrome.onGeolocationPermissionsShowPrompt("https://page", prompt) // held now: allowed, nothing asked
        assertNull(shadowOf(a).nextStartedActivityForResult)
        assertEquals(listOf("https://page false false") + List(2) { "https://page true false" }, answers)
        bridge(a).requestLocationPermission()
        assertEquals(listOf(POST_NOTIFICATIONS), asked(a))
    }

    @Test
    fun requestLocationSendsEachNewFixOnceAndIgnoresCallsWithinTwoSeconds() {
        app.grantPermissions(ACCESS_FINE_LOCATION)
        val a = launchMain().get()
        assertEquals("true", bridge(a).hasLocationPermission())
        gps(a).simulateLocation(Location(GPS_PROVIDER).apply { latitude = 40.5; longitude = -3.25; accuracy = 8f; time = 1 })
        repeat(2) { bridge(a).requestLocation() } // the second within 2 s: ignored
        waitFor("location") { scripts(a, "onNativeLocationReceived({\"latitude\":40.5,\"longitude\":-3.25,\"accuracy\":8}").any() }
        assertFalse(a.viewModel.uiState.hasObservers())
        gps(a).simulateLocation(Location(GPS_PROVIDER).apply { latitude = 1.0; time = 2 })
        bridge(a).getCurrentLocation()
        waitFor("refresh") { (a.viewModel.uiState.value as? LocationSuccess)?.location?.latitude == 1.0 }
        assertEquals(1, scripts(a, "onNativeLocationReceived(").size)
        gps(a).simulateLocation(Location(GPS_PROVIDER).apply { latitude = 41.25; longitude = 2.5; accuracy = 5f; time = 3 })
        Thread.sleep(2_050) // past the throttle: a new request gets the device's new fix
        bridge(a).requestLocation()
        waitFor("second location") { scripts(a, "onNativeLocationReceived(").size == 2 }
        assertTrue(scripts(a, "onNativeLocationReceived(").last().contains("{\"latitude\":41.25,\"longitude\":2.5,\"accuracy\":5}"))
    }

    @Test
    fun requestLocationErrorsWithoutPermissionOnAFailedLookupAndAfter15s() {
        val denied = launchMain().get()
        bridge(denied).requestLocation()
        assertTrue(scripts(denied, "onNativeLocationError(\"Permisos de ubicacion no otorgados\")").any())
        assertEquals("false", bridge(denied).hasLocationPermission())
        bridge(denied).getCurrentLocation()
        assertTrue(scripts(denied, "onLocationResult?.('{\"error\":\"Permisos de ubicacion no otorgados\"}')").any())

        app.grantPermissions(ACCESS_FINE_LOCATION)
        val failed = launchMain().get()
        bridge(failed).requestLocation()
        waitFor("error") { scripts(failed, "onNativeLocationError(\"No se pudo obtener la ubicacion\")").any() }

        val slow = launchMain().get()
        // Holding the location store's lock keeps the lookup on its IO thread from ending.
        synchronized(ShadowLocationManager::class.java.getDeclaredField("providers").apply { isAccessible = true }.get(gps(slow))) {
            bridge(slow).requestLocation()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
            assertFalse(slow.viewModel.uiState.hasObservers())
        }
        waitFor("lookup") { slow.viewModel.uiState.value is LocationError }
        assertEquals(listOf("Tiempo de espera agotado al obtener ubicacion"), scripts(slow, "onNativeLocationError(").map { it.substringAfter("Error(\"").substringBefore('"') })
    }

    @Test
    fun theGeolocationBridgeIsInjectedAfterAPageLoadUnlessInstalled() {
        val a = launchMain().get()
        val webView = shadowOf(a.binding.webView)
        webView.performSuccessfulPageLoadClientCallbacks()
        for (reply in listOf("\"missing\"", "\"ok\"")) {
            a.loadHomePage()
            idleMain()
            assertEquals("window._swGeoBridgeInstalled === true ? 'ok' : 'missing';", webView.lastEvaluatedJavascript)
            webView.lastEvaluatedJavascriptCallback.onReceiveValue(reply)
        }
        val js = a.assets.open("geolocation-bridge.js").reader().readText()
        assertEquals(1, scriptsOf(a.binding.webView).count { it == js })
    }

    @Test
    fun scanQRCodeStartsTheScannerAndSendsTheTrimmedText() {
        app.grantPermissions(CAMERA)
        val a = launchMain().get()
        for (result in listOf(Intent().putExtra("SCAN_RESULT", "  nodo-7\n"), null)) {
            bridge(a).scanQRCode()
            val scan = started(a, SCAN)
            assertEquals(listOf("QR_CODE", "Escanea el Código de Invitación del Nodo", 0, true, false, false),
                listOf("SCAN_FORMATS", "PROMPT_MESSAGE", "SCAN_CAMERA_ID", "BEEP_ENABLED", "BARCODE_IMAGE_ENABLED", "SCAN_ORIENTATION_LOCKED").map { @Suppress("DEPRECATION") scan.extras!!.get(it) })
            shadowOf(a).receiveResult(scan, if (result != null) RESULT_OK else RESULT_CANCELED, result)
            idleMain()
        }
        assertEquals(listOf("if(window.onQRCodeScanned) window.onQRCodeScanned(\"nodo-7\");"), scripts(a, "onQRCodeScanned"))
    }

    @Test
    fun scanQRCodeWithoutTheCameraAsksThenScansOrExplains() {
        app.grantPermissions(ACCESS_FINE_LOCATION, POST_NOTIFICATIONS) // no start-up request left open
        val a = launchMain().get()
        bridge(a).scanQRCode()
        assertEquals(listOf(CAMERA), asked(a))
        app.grantPermissions(CAMERA)
        answer(a, YES)
        started(a, SCAN)
        app.denyPermissions(CAMERA)
        for (rationale in listOf(true, false)) {
            shadowOf(a.packageManager).setShouldShowRequestPermissionRationale(CAMERA, rationale)
            bridge(a).scanQRCode()
            answer(a, NO)
        }
        assertEquals("Se requiere la cámara para escanear el Código de Invitación.", ShadowToast.getTextOfLatestToast())
        val settings = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Ir a Ajustes", settings.text)
        settings.performClick()
        idleMain()
        val opened = shadowOf(a).nextStartedActivity
        assertEquals("${Settings.ACTION_APPLICATION_DETAILS_SETTINGS} package:app.wrapper.safewave", "${opened.action} ${opened.data}")
    }
}
