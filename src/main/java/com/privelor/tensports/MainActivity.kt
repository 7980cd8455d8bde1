/*
 * Hosts a WebView screen that loads a URL taken from a stored or freshly fetched config, or a deep
 * link that matches that config's host. onCreate configures the WebView, attaches the JavaScript
 * bridge, clients, cookies, refresh, back handling and notification permission, then calls
 * loadInitialConfig. loadInitialConfig loads from the cached config at once if there is one, then
 * fetches a fresh config in a coroutine. The shared state is config, which isWebUrl reads, so a
 * deep link can only pass once config is set. pendingDeepLink carries a launch link until
 * loadConfigUrl uses and clears it, and overlayHidden keeps the overlay fade to a single run.
 */
package com.privelor.tensports

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import appconfig.AppConfig
import appconfig.SettingsRepository
import bridge.WebBridge
import callbacks.ActivityCallback
import callbacks.ActivityRunnable
import callbacks.BackPressCallback
import callbacks.ChromeClientCallback
import callbacks.IndexedCallback
import callbacks.OwnerCallback
import callbacks.TouchListener
import callbacks.WebClientCallback
import com.google.android.material.snackbar.Snackbar
import jsbridge.JsBridge
import kotlinx.coroutines.launch
import lambdas.ChromeHook
import lambdas.WebClientHook
import notifications.NotificationHelper
import org.json.JSONObject
import parsing.ConfigParser
import web.AppChromeClient
import web.AppWebViewClient
import webview.WebViewHelper

/**
 * Main screen — hosts a fullscreen WebView, loads the remote URL from the
 * stored config, and coordinates native features.
 */
class MainActivity : ComponentActivity() {

    // ── Views ──────────────────────────────────────────────────
    lateinit var webView: WebView
    lateinit var swipeRefresh: SwipeRefreshLayout
    lateinit var loadingOverlay: LinearLayout
    lateinit var frameContainer: FrameLayout

    // ── Collaborators ──────────────────────────────────────────
    lateinit var webBridge: WebBridge
    lateinit var webViewHelper: WebViewHelper
    lateinit var notificationHelper: NotificationHelper
    lateinit var chromeClient: AppChromeClient

    // ── State ──────────────────────────────────────────────────
    @Volatile
    var config: AppConfig? = null

    /** Set once the loading overlay has started fading out. */
    var overlayHidden = false

    /** Incoming deep-link URL to load once the WebView is ready. */
    var pendingDeepLink: String? = null

    /**
     * Registered as a property initializer so the launcher exists before the activity reaches
     * STARTED, which the Activity Result API requires.
     */
    val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
        IndexedCallback(0)
    )

    /**
     * Draws content edge to edge; passing false to the light-appearance setters asks for light bar
     * icons, suited to dark bar backgrounds.
     */
    fun configureSystemBars() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        // Content is inset manually by the window-insets listener set in onCreate.
        controller.isAppearanceLightStatusBars = false
        controller.isAppearanceLightNavigationBars = false
        controller.show(WindowInsetsCompat.Type.systemBars())
    }

    // ──────────────────────────────────────────────────────────
    // Lifecycle
    // ──────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen must be installed before super.onCreate.
        val splashScreen = installSplashScreen()

        super.onCreate(savedInstanceState)

        // The splash stays visible for as long as this condition object reports true.
        splashScreen.setKeepOnScreenCondition(ActivityCallback(this))

        setContentView(R.layout.activity_main)

        // These lookups need the layout from setContentView, so they cannot come before it.
        webView = findViewById(R.id.webView)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        loadingOverlay = findViewById(R.id.loadingOverlay)
        frameContainer = findViewById(R.id.frameContainer)

        configureSystemBars()

        // ── WebView settings ────────────────────────────────
        val settings = webView.settings
        // JavaScript is required for the AndroidBridge interface added below.
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        // With multiple-window support off, window.open navigates in this same WebView instead of
        // asking for a new window.
        settings.setSupportMultipleWindows(false)
        settings.mediaPlaybackRequiresUserGesture = false
        // Compatibility mode lets an HTTPS page load some HTTP subresources instead of blocking
        // them all.
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.builtInZoomControls = false
        settings.displayZoomControls = false
        settings.setSupportZoom(false)
        settings.allowFileAccess = false
        settings.allowContentAccess = true
        // The appended token lets the loaded page tell that it runs inside this app.
        settings.userAgentString = settings.userAgentString + " TenSportsNative/1.0"
        if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
            // Keeps the WebView from darkening pages on its own in dark theme.
            WebSettingsCompat.setAlgorithmicDarkeningAllowed(settings, false)
        }
        webView.setLayerType(View.LAYER_TYPE_NONE, null)
        // Pre-rasters content that is not yet on screen, using more memory for smoother scrolling.
        settings.offscreenPreRaster = true
        webView.setBackgroundColor(Color.WHITE)
        webView.isVerticalScrollBarEnabled = true
        webView.isHorizontalScrollBarEnabled = false
        webView.overScrollMode = View.OVER_SCROLL_NEVER
        webView.isFocusable = true
        webView.isFocusableInTouchMode = true
        // Focus is needed for keyboard input into page fields.
        webView.requestFocus(View.FOCUS_DOWN)
        webView.setOnTouchListener(TouchListener())

        // Window insets are applied manually because the decor does not fit system windows.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(R.id.main), IndexedCallback(1))

        // ── Collaborators ───────────────────────────────────
        // Bridge must be added BEFORE the WebViewClient finishes loading
        // so `window.AndroidBridge` is defined when JS runs on DOMContentLoaded.
        webView.addJavascriptInterface(JsBridge(this), "AndroidBridge")

        // showSnack is passed as a function reference, so the bridge can show messages on this
        // screen.
        webBridge = WebBridge(this, webView, OwnerCallback(this, 1), this::showSnack)

        webViewHelper = WebViewHelper(this, webView)

        webView.webViewClient = AppWebViewClient(
            WebClientHook(7),
            WebClientCallback(this, 0),
            this,
            OwnerCallback(this, 2),
            WebClientCallback(this, 1),
        )

        chromeClient = AppChromeClient(
            ChromeHook(1),
            this,
            ChromeClientCallback(this),
            OwnerCallback(this, 0),
        )
        webView.webChromeClient = chromeClient

        // ── Cookie manager ──────────────────────────────────
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Third-party cookies are enabled only for this WebView instance.
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        // ── Swipe-to-refresh ────────────────────────────────
        swipeRefresh.setColorSchemeResources(
            R.color.ts_brand,
            R.color.ts_brand_light
        )
        // The listener is attached now, but pulling does nothing until the view is enabled.
        swipeRefresh.setOnRefreshListener(ActivityCallback(this))
        // Disabled by default.
        swipeRefresh.isEnabled = false

        // ── Back press ──────────────────────────────────────
        onBackPressedDispatcher.addCallback(this, BackPressCallback(this))

        // ── Notifications ───────────────────────────────────
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // POST_NOTIFICATIONS is a runtime permission only from Android 13, so older versions
            // skip the request.
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        // The deep-link extra is read after this and before loadInitialConfig, so a cached config
        // can load the link straight away.
        notificationHelper = NotificationHelper(this)

        // ── Deep-link from notification tap ─────────────────
        pendingDeepLink = intent?.getStringExtra("com.privelor.tensports.DEEP_LINK")

        // ── Load config ─────────────────────────────────────
        loadInitialConfig()
    }

    /**
     * Runs when the activity is already running. If config is still null, isWebUrl returns false
     * and the link is not loaded or stored.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Handle deep link from notification tap
        val deepLinkUrl = intent.getStringExtra("com.privelor.tensports.DEEP_LINK")
        if (deepLinkUrl != null && isWebUrl(deepLinkUrl)) {
            if (::webView.isInitialized) {
                webView.loadUrl(deepLinkUrl)
            } else {
                pendingDeepLink = deepLinkUrl
            }
        }
    }

    /**
     * stopLoading comes first, and the WebView is destroyed before super.onDestroy.
     */
    override fun onDestroy() {
        // Cancel loads before destroying the WebView.
        webView.stopLoading()
        webView.destroy()
        super.onDestroy()
    }

    // ──────────────────────────────────────────────────────────
    // Config loading
    // ──────────────────────────────────────────────────────────

    fun loadInitialConfig() {
        // Reading value creates the repository on first access and reuses the same instance
        // afterwards.
        val app = application as TenSportsApp
        val repository = app.settingsProvider.value as SettingsRepository

        // Use the in-memory config, or else the last stored JSON, to load immediately.
        val cachedConfig = repository.cachedConfig ?: runCatching {
            // Any exception from the stored JSON or from ConfigParser is caught by runCatching,
            // which makes cachedConfig null. A successful parse is written back to
            // repository.cachedConfig.
            val jsonString = repository.prefs.getString("raw_json", null)
            val parsedCache = jsonString?.let { JSONObject(it).optJSONObject("result") }
            if (parsedCache != null) ConfigParser.parse(parsedCache) else null
        }.getOrNull()?.also { repository.cachedConfig = it }

        if (cachedConfig != null) {
            // config must be set before loadConfigUrl, because isWebUrl checks the deep link
            // against config's host.
            config = cachedConfig
            loadConfigUrl(cachedConfig, pendingDeepLink)
        }

        // Refresh the config in the background without blocking the main thread.
        lifecycleScope.launch {
            // fetchConfig suspends inside lifecycleScope, so the coroutine is cancelled if the
            // activity is destroyed first.
            val fresh = repository.fetchConfig()

            // Cases: if the cache loaded and the fresh config differs, config is replaced but the
            // page is not reloaded. If there was no cache, the fresh URL is loaded. If neither
            // exists, only the overlay is hidden. If the fresh config is null but a cache exists,
            // nothing changes.
            if (fresh != null && fresh != cachedConfig) {
                config = fresh
                if (cachedConfig == null) {
                    // Nothing was loaded from the cache, so load the URL now.
                    loadConfigUrl(fresh, pendingDeepLink)
                }
            } else if (fresh == null && cachedConfig == null) {
                hideLoadingOverlay()
            }
        }
    }

    fun loadConfigUrl(cfg: AppConfig, deepLink: String?) {
        // Example: a link with scheme "HTTPS" and config's host in other letter case is loaded. An
        // "ftp" link, or a null link, falls back to cfg.url.
        val targetUrl = deepLink?.takeIf { isWebUrl(it) } ?: cfg.url
        webView.loadUrl(targetUrl)
        // Cleared so a later call does not reuse the same link.
        pendingDeepLink = null
    }

    private fun isWebUrl(url: String): Boolean {
        // The scheme and host are checked without regard to case. A null scheme, a null config, or
        // a host that differs from config.url's host returns false.
        val uri = Uri.parse(url)
        val scheme = uri.scheme ?: return false
        // The extra can come from any app.
        if (!uri.host.equals(Uri.parse(config?.url ?: return false).host, ignoreCase = true)) return false
        return scheme.equals("http", ignoreCase = true) || scheme.equals("https", ignoreCase = true)
    }

    /** Fades out the loading overlay, only once. */
    fun hideLoadingOverlay() {
        if (overlayHidden) {
            return
        }
        // The flag is set before the animation starts, so repeated calls during the 220 ms fade
        // return early.
        overlayHidden = true
        loadingOverlay.animate()
            .alpha(0f)
            .setDuration(220L)
            .withEndAction(ActivityRunnable(this, 0))
            .start()
    }

    // ──────────────────────────────────────────────────────────
    // Snack helper
    // ──────────────────────────────────────────────────────────

    fun showSnack(msg: String) {
        // Anchored to swipeRefresh, so the snackbar appears within that view's hierarchy.
        Snackbar.make(swipeRefresh, msg, Snackbar.LENGTH_LONG).show()
    }
}
