/*
 * Robolectric tests that drive the app end to end, with a local HTTP server answering the config
 * request and its base URL passed in through a system property. Each test builds MainActivity
 * lazily, so it can first set the response body, hold the response with the gate or store a config
 * in preferences. Helpers advance the main looper, poll for background results and fake
 * WebResourceRequests.
 */
package com.privelor.tensports

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Insets
import android.net.Uri
import android.os.Looper
import android.view.*
import android.webkit.*
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import appconfig.SettingsRepository
import com.sun.net.httpserver.HttpServer
import jsbridge.JsBridge
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class AppTest {

    companion object {
        /** Serves the config API stand-in on 127.0.0.1, held by the gate. */
        val stub = java.io.File("stubs/config-api/config").readText()
        var body = stub
        /**
         * A count of zero lets requests through; a count of one holds the response.
         */
        var gate = CountDownLatch(0)

        @BeforeClass
        @JvmStatic
        fun serve() {
            val server = HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0)
            server.createContext("/config") {
                gate.await()
                // A length of 0 makes the response chunked, so a body of any size fits.
                it.sendResponseHeaders(200, 0)
                it.responseBody.use { out -> out.write(body.toByteArray()) }
            }
            server.start()
            // The Remote Config class reads a system property of the same key on fetchAndActivate.
            System.setProperty("config_api_base_url", "http://127.0.0.1:${server.address.port}/")
        }
    }

    private val app = RuntimeEnvironment.getApplication() as TenSportsApp
    /**
     * This is the repository the app exposes, so store writes to the same preferences the app
     * reads.
     */
    private val prefs = (app.settingsProvider.value as SettingsRepository).prefs
    /**
     * Lazy, so a test can set body, gate or a stored config before launch.
     */
    private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val activity by lazy { controller.get() }
    private val webView by lazy { shadowOf(activity.webView) }

    @After
    fun open() {
        // Releases any request still held, so the server thread doesn't stay blocked.
        gate.countDown()
        body = stub
    }

    /**
     * commit writes synchronously, so the config is in place before the activity is built.
     */
    private fun store(url: String) = prefs.edit().putString("raw_json", """{"result":{"url":"$url"}}""").commit()

    /**
     * Moves the main looper's clock 20 ms ahead, running tasks posted to it such as WebBridge
     * calls.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))

    private fun idleUntil(done: () -> Boolean) {
        // Allows about 6 s of 20 ms rounds for the fetch thread's work.
        repeat(300) {
            if (!done()) {
                Thread.sleep(20)
                idle()
            }
        }
        assertTrue(done())
    }

    // A held splash cancels drawing.
    private fun splashHeld() = activity.findViewById<View>(android.R.id.content).viewTreeObserver.dispatchOnPreDraw()

    private fun snack() = activity.findViewById<android.widget.TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    private fun bridge() = webView.getJavascriptInterface("AndroidBridge") as JsBridge

    /**
     * A proxy WebResourceRequest: getUrl answers the given URL and every other call answers true,
     * so isForMainFrame holds.
     */
    private fun request(url: String) = java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) {
        _, method, _ -> if (method.name == "getUrl") Uri.parse(url) else true
    } as WebResourceRequest

    @Test
    fun appStartMakesNotificationChannel() {
        val channel = app.getSystemService(NotificationManager::class.java)!!.notificationChannels.single()
        assertEquals(app.getString(R.string.notif_channel_name), channel.name)
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.importance)
    }

    @Test
    fun launchFetchesConfigAndLoadsItsUrl() {
        // Holds the config response so the splash stays up while no config has arrived.
        gate = CountDownLatch(1)
        assertTrue(splashHeld())
        webView.performSuccessfulPageLoadClientCallbacks()
        gate.countDown()
        idleUntil { activity.loadingOverlay.visibility == View.GONE }
        println("WebView loaded ${webView.lastLoadedUrl}")
        assertEquals("https://www.example.com/", webView.lastLoadedUrl)
        // The body is saved exactly as served.
        assertEquals(stub, prefs.getString("raw_json", null))
    }

    @Test
    fun storedConfigLoadsBeforeTheFetch() {
        store("https://stored.example/")
        // Asserted without idling, so the stored url is loaded during setup.
        assertEquals("https://stored.example/", webView.lastLoadedUrl)
    }

    @Test
    fun configWithoutResultLoadsNothingAndReleasesSplash() {
        // With no result object, getJSONObject throws and the fetch yields null.
        body = "{}"
        idleUntil { activity.loadingOverlay.visibility == View.GONE }
        assertNull(webView.lastLoadedUrl)
        // The splash no longer holds drawing, even without a config.
        assertFalse(splashHeld())
    }

    @Test
    fun webLinksStayAndOthersOpenOutside() {
        val client = webView.webViewClient
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://www.example.com/a")))
        // A tel: link is flagged, which cancels the WebView load; it opens outside once the posted
        // task runs.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("tel:123")))
        idle()
        assertEquals(Uri.parse("tel:123"), shadowOf(activity).nextStartedActivity.data)
        // Later starts now throw when nothing resolves the intent, as for the mailto: link below.
        shadowOf(app).checkActivities(true)
        client.shouldOverrideUrlLoading(activity.webView, request("mailto:a@example.com"))
        idleUntil { snack() == app.getString(R.string.no_app_for_link) }
    }

    @Test
    fun mainFrameErrorShowsASnack() {
        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // The proxy request counts as main frame, so the error's description becomes the snack
        // text.
        webView.webViewClient.onReceivedError(activity.webView, request("https://www.example.com/"), error)
        idleUntil { snack() == "net::ERR_NAME_NOT_RESOLVED" }
    }

    @Test
    fun backLeavesFullscreenVideoThenGoesBackThenFinishes() {
        var told = false
        // The lambda acts as the CustomViewCallback and records onCustomViewHidden.
        activity.chromeClient.onShowCustomView(View(activity)) { told = true }
        assertEquals(listOf(1, View.GONE), listOf(activity.frameContainer.childCount, activity.swipeRefresh.visibility))
        webView.setCanGoBack(true)
        // Although the page can go back, the first back only leaves fullscreen.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(told && activity.frameContainer.childCount == 0 && activity.swipeRefresh.visibility == View.VISIBLE)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, webView.goBackInvocations)
        webView.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pageCallsFromAnotherThreadShowASnackAndTurnOnPullToRefresh() {
        assertFalse(activity.swipeRefresh.isEnabled)
        val bridge = bridge()
        // The calls come off the UI thread, as page script's do; join makes sure both are posted
        // before idling.
        thread { bridge.setRefreshEnabled(true); bridge.showMessage("Match starts soon") }.join()
        idleUntil { snack() == "Match starts soon" && activity.swipeRefresh.isEnabled }
        // Reads SwipeRefreshLayout's private listener field to reach the registered refresh
        // listener.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(activity.swipeRefresh) as SwipeRefreshLayout.OnRefreshListener
        activity.swipeRefresh.isRefreshing = true
        listener.onRefresh()
        assertEquals(1, webView.reloadInvocations)
        webView.webViewClient.onPageFinished(activity.webView, "https://www.example.com/")
        assertFalse(activity.swipeRefresh.isRefreshing)
    }

    @Test
    fun edgeToEdgeInsetsAndTouchFocus() {
        val root = activity.findViewById<View>(R.id.main)
        // Insets of top 24 and bottom 48 pad the root to a bottom padding of 48.
        root.dispatchApplyWindowInsets(WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 48)).build())
        assertEquals(48, root.paddingBottom)
        // WebView focus needs a provider.
        val view = activity.frameContainer.apply { isFocusableInTouchMode = true; visibility = View.VISIBLE }
        // The listener returns false, leaving the event to the view.
        assertFalse(webView.onTouchListener.onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0)))
        assertTrue(view.hasFocus())
    }

    @Test
    fun permissionIsAskedThenNotificationTapOpensItsDeepLinkColdOrWarm() {
        store("https://www.example.com/")
        assertEquals(POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        bridge().showNotification("Goal!", "2-1", "https://www.example.com/match")
        idle()
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Goal!", posted.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(posted.flags and Notification.FLAG_AUTO_CANCEL != 0 && shadowOf(posted.contentIntent).isImmutable)
        val tap = shadowOf(posted.contentIntent).savedIntent
        // Cold start: a new activity built from the tap intent loads the deep link.
        val cold = Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        assertEquals("https://www.example.com/match", shadowOf(cold.get().webView).lastLoadedUrl)
        controller.newIntent(tap)
        // Neither a javascript: link nor a URL on another host replaces the loaded page.
        listOf("javascript:alert(1)", "https://other.example/").forEach { controller.newIntent(Intent().putExtra("com.privelor.tensports.DEEP_LINK", it)) }
        assertEquals("https://www.example.com/match", webView.lastLoadedUrl)
    }
}
