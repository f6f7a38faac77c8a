/*
 * Hosts one WebView that loads the configured web app and connects it to native features. onCreate
 * sets up the WebView, its clients and a JavaScript bridge backed by the shared MainViewModel,
 * then asks for missing permissions and routes the launch intent. onNewIntent sends later intents
 * through the same handleIntent. An intent loads either an allowed deep link or the home page, and
 * its notification extras queue JavaScript tasks on the WebView. On each resume the auth_token
 * cookie's expiry is checked, and an expired token makes clearWebData wipe cookies, storage, cache
 * and history.
 */
package app.wrapper.safewave.presentation.webview

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.WebSettings
import android.webkit.WebStorage
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import app.webview.AppWebViewClient
import app.webview.BackPressCallback
import app.webview.GeoWebChromeClient
import app.webview.JsEvaluationTask
import app.webview.PermissionResultCallback
import app.webview.ScriptResultHandler
import app.webview.UpdateSheetLambda
import app.wrapper.safewave.core.Constants
import app.wrapper.safewave.data.local.AuthTokenStorage
import app.wrapper.safewave.data.local.LocationService
import app.wrapper.safewave.data.local.SwitchableProvider
import app.wrapper.safewave.databinding.ActivityMainBinding
import app.wrapper.safewave.workers.SyncWorker
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    val viewModel: MainViewModel by viewModels(factoryProducer = SwitchableProvider(this))

    /**
     * Assigned in onCreate. Every method that touches binding.webView depends on onCreate having
     * run first; otherwise the access throws UninitializedPropertyAccessException.
     */
    lateinit var binding: ActivityMainBinding
    var geolocationCallback: GeolocationPermissions.Callback? = null
    lateinit var authTokenStorage: AuthTokenStorage
    lateinit var locationService: LocationService

    var pendingGeolocationOrigin: String? = null
    // Refs intent-data from Notifications
    var openChatNodeId: String? = null

    var lastFcmRegistrationTime: Long = 0

    // --- Activity Result Launchers ---

    val permissionsLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
        PermissionResultCallback(this, 1)
    )

    /**
     * All three launchers are registered as property initializers, which run during construction.
     * The Activity Result API accepts registration only before the activity is STARTED.
     */
    val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
        PermissionResultCallback(this, 2)
    )

    /**
     * Launched only by startQrScan, with the options built there.
     */
    val scanLauncher = registerForActivityResult(
        ScanContract(),
        PermissionResultCallback(this, 0)
    )

    /**
     * Order matters here. installSplashScreen runs before super.onCreate, as the splash library
     * requires. The WebView is fully configured before handleIntent loads the first URL.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // --- INSTALACIÓN SPLASH SCREEN ---
        installSplashScreen()
        // -------------------------------------------

        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        authTokenStorage = AuthTokenStorage(this)
        locationService = LocationService(this)


        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.domStorageEnabled = true

        // Disable file access and content access for security
        binding.webView.settings.allowFileAccess = false
        // With file access also off, the page cannot read device files or content provider data.
        binding.webView.settings.allowContentAccess = false
        binding.webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        binding.webView.settings.setSupportZoom(false)
        binding.webView.settings.builtInZoomControls = false
        // Ocultar controles de zoom
        binding.webView.settings.displayZoomControls = false


        // Viewport Configuration (Esencial para PWA responsive)
        binding.webView.settings.useWideViewPort = true
        // With a wide viewport, the page's viewport meta tag sets the layout width. Overview mode
        // zooms out content that is wider than the screen.
        binding.webView.settings.loadWithOverviewMode = true

        // Append custom suffix to the user agent
        val originalUserAgent = binding.webView.settings.userAgentString
        // The platform's default user agent is kept and the suffix is appended, so every request
        // carries both.
        binding.webView.settings.userAgentString = originalUserAgent + Constants.CUSTOM_USER_AGENT_SUFFIX

        binding.webView.settings.setGeolocationEnabled(true)
        // Drops origin grants remembered from earlier runs, so geolocation requests reach
        // GeoWebChromeClient again.
        GeolocationPermissions.getInstance().clearAll()

        // Blocks http subresources on https pages.
        binding.webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        binding.webView.settings.mediaPlaybackRequiresUserGesture = false

        // --- CONFIGURACIÓN DE WEBCHROME CLIENT PARA MANEJAR GEOLOCALIZACIÓN ---
        binding.webView.webViewClient = AppWebViewClient(this@MainActivity)
        // Both clients are installed before any URL loads, so the first navigation already passes
        // through them.
        binding.webView.webChromeClient = GeoWebChromeClient(this@MainActivity)

        // Page JavaScript sees this bridge as the global object SafeWaveNative. Only methods
        // annotated @JavascriptInterface are callable, and those calls run on a WebView background
        // thread.
        binding.webView.addJavascriptInterface(
            WebAppInterface(this, viewModel),
            "SafeWaveNative"
        )

        // The permission dialog does not block; handleIntent runs straight after.
        requestLocationPermissions()
        handleIntent(intent)

        // --- Back Gesture Support ---
        onBackPressedDispatcher.addCallback(this, BackPressCallback(this))

        // Both coroutines are cancelled when the activity is destroyed.
        lifecycleScope.launch { UpdateSheetLambda(0, this@MainActivity)() }
        lifecycleScope.launch { UpdateSheetLambda(1, this@MainActivity)() }

        // Periodic background sync of pending alerts and messages (KEEP: once per install).
        SyncWorker.schedule(this)
    }

    override fun onDestroy() {
        binding.webView.destroy()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without setIntent, getIntent would keep returning the intent that first started this
        // reused activity.
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        binding.webView.onPause()

        val cookieManager = CookieManager.getInstance()
        // Writes in-memory cookies to persistent storage, so auth_token survives if the process is
        // killed in the background.
        cookieManager.flush()

        if(Constants.DEBUG_MODE)logRedactedCookies()
    }

    override fun onResume() {
        super.onResume()
        binding.webView.onResume()

        // 1. Actualizar estado de permisos en VM
        viewModel.locationPermissionMutable.postValue(viewModel.locationService.hasLocationPermission())

        // A missing cookie, bad Base64 or invalid JSON ends the check in the catch, and web data
        // is left untouched.
        try {
            val cookieManager = CookieManager.getInstance()

            // 1. Obtenemos la URL principal definida en tus Constantes
            val rootUrl = Constants.PWA_URL

            // 2. Obtenemos el string completo de las cookies para esta URL
            var cookies = cookieManager.getCookie(rootUrl)

            // If no cookie is set for PWA_URL, a second fixed URL is tried.
            if (cookies == null)cookies = cookieManager.getCookie("http://10.0.2.2/test/")


            // 3. Buscamos "auth_token" dentro de todas las cookies
            val authTokenCookie = cookies?.split(";")
                ?.map { it.trim() }
                ?.firstOrNull { it.startsWith("auth_token=") }

            // Example: "a=1; auth_token=xx.yy.zz" is split on ';' and trimmed, and
            // "auth_token=xx.yy.zz" is picked. Its value splits into three parts; the middle one
            // is the payload.
            authTokenCookie?.let { cookie ->
                // Extract the value
                val token = cookie.substringAfter("auth_token=")
                val parts = token.split(".")

                // A token with fewer than two dot-separated parts has no payload and is skipped.
                if (parts.size >= 2) {
                    // URL_SAFE selects the '-' and '_' alphabet used by JWT segments. A segment
                    // that cannot be decoded throws IllegalArgumentException, which the catch
                    // handles.
                    val payloadJson = String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP), Charsets.UTF_8)
                    // A missing exp gives 0, which never clears. Example: with exp 1700 and now
                    // 1800, 1700 is in 1..1800, so data is cleared; exp 1900 keeps the data.
                    val exp = JSONObject(payloadJson).optLong("exp", 0)

                    // Current time in seconds (Unix timestamp standard)
                    val now = System.currentTimeMillis() / 1000

                    // 2. VALIDACIÓN ESTRICTA
                    // Si 'now' es mayor a 'exp', el token ya murió.

                    if (exp in 1..now) clearWebData()
                }

            }
        } catch (e: Exception) {
            if(Constants.DEBUG_MODE)Log.e("JWT_CHECK", "Error parseando JWT/cookie", e)
        }
        if(Constants.DEBUG_MODE)logRedactedCookies()

    }

   fun logRedactedCookies() {
       if (!Constants.DEBUG_MODE) return

       val cookieManager = CookieManager.getInstance()

       val urls = listOf(
           "http://10.0.2.2/",
           "http://10.0.2.2/test/",
           "http://10.0.2.2/test/public/"
       )

       // Example: "a=1; auth_token=xyz; b=2" becomes "a=1; auth_token=[REDACTED]; b=2". Only the
       // text up to the next ';' is replaced.
       for (u in urls) {
           val cookies = cookieManager.getCookie(u)
           if (cookies != null) {
               // Redact auth_token value
               val redacted = cookies.replace(
                   Regex("(auth_token=)[^;]+"),
                   "$1[REDACTED]"
               )

           }
       }
   }
    /**
     * Both location permissions are requested together only when neither is held; otherwise the
     * view model is told permission exists. Example on API 33 with coarse location granted and
     * notifications denied: only POST_NOTIFICATIONS is requested.
     */
    fun requestLocationPermissions() {
        val permissionsToRequest = mutableListOf<String>()

        val hasFine = ContextCompat.checkSelfPermission(
            this,
            android.Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        val hasCoarse = ContextCompat.checkSelfPermission(
            this,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        if (!hasFine && !hasCoarse) {
            permissionsToRequest.add(android.Manifest.permission.ACCESS_FINE_LOCATION)
            permissionsToRequest.add(android.Manifest.permission.ACCESS_COARSE_LOCATION)
        } else {
            viewModel.locationPermissionMutable.postValue(true)
        }

        // POST_NOTIFICATIONS is a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val hasNotification = ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!hasNotification) {
                permissionsToRequest.add(android.Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        // When every permission is already held, no dialog appears.
        if (permissionsToRequest.isNotEmpty()) {
            permissionsLauncher.launch(permissionsToRequest.toTypedArray())
        }
    }

    /**
     * Clears all persistent web data (cookies, cache, history, local storage).
     */
    fun clearWebData() {
        // Storage, cache (disk files included, because of the true flag) and history are cleared
        // synchronously. Only cookie removal is asynchronous, and it reports to
        // ScriptResultHandler when done.
        val cookieManager = CookieManager.getInstance()

        // Clear persistent WebStorage (Local Storage/IndexedDB)
        WebStorage.getInstance().deleteAllData()

        // Clear WebView Cache
        binding.webView.clearCache(true)
        binding.webView.clearHistory()

        // Clear Cookies Asynchronously
        cookieManager.removeAllCookies(ScriptResultHandler(cookieManager, this, 1))
    }

    fun evaluateScript(script: String) {
        // runOnUiThread runs the task at once when called on the main thread and posts it
        // otherwise, because WebView calls must happen on the main thread.
        runOnUiThread(JsEvaluationTask(this, script, 0))
    }

    /**
     * The extras and the deep-link check are independent: one intent can queue both JavaScript
     * tasks and still load a page. The tasks are posted, so they run after the loadUrl call below
     * has been made, though not necessarily after the page has loaded.
     */
    fun handleIntent(intent: Intent) {
        val action = intent.action
        val data = intent.data


        // 1. Manejar Notificación de CHAT (Tap de FCM)
        intent.getStringExtra("open_chat_node_id")?.let { nodeId ->

            // Store nodeId to persist
            openChatNodeId = nodeId

            // Post to run after WebView initialization

            binding.webView.post(JsEvaluationTask(nodeId, this, 4))
        }

        // 2. Manejar Notificación de ALERTA (Tap de FCM)
        intent.getStringExtra("alertId")?.let { alertId ->
            binding.webView.post(JsEvaluationTask(alertId, this, 5))
        }


        // 3. Manejar deep links de otros orígenes (Si ACTION es VIEW)
        if (Intent.ACTION_VIEW == action && data != null) {
            val url = data.toString()


            // Any VIEW URL that matches no allowed prefix falls through to the home page.
            val isTarget = Constants.ALLOWED_DOMAINS.any { domain -> matchesAllowedPrefix(url, domain) }


            if (isTarget) {

                binding.webView.loadUrl(url)
                // Returning here keeps loadHomePage from replacing the deep link.
                return
            }
        }

        // 4. Carga de la página principal
        loadHomePage()
    }

    /**
     * The prefix must end at a boundary. Example with prefix P: P+"/x" and P+"?q" match, P alone
     * matches because the lengths are equal, and P+"x" fails because 'x' is not in "/?#". A prefix
     * ending in '/' already marks its boundary, and an empty prefix never matches.
     */
    private fun matchesAllowedPrefix(url: String, prefix: String): Boolean {
        if (prefix.isEmpty() || !url.startsWith(prefix)) return false
        if (prefix.endsWith("/") || url.length == prefix.length) return true
        return url[prefix.length] in "/?#"
    }

    fun startQrScan() {
        val options = ScanOptions().apply {
            setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            setPrompt("Escanea el Código de Invitación del Nodo")
            setCameraId(0) // Usa la cámara trasera por defecto
            setBeepEnabled(true)
            setBarcodeImageEnabled(false) // No necesitas la imagen del código
            // The result goes to scanLauncher's callback.
            setOrientationLocked(false)
        }

        scanLauncher.launch(options)
    }
    fun loadHomePage() {
        binding.webView.loadUrl(Constants.PWA_URL)
    }
}
