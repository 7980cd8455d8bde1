/*
 * Supplies the WebView's chrome and page clients, which hand their events to injected callbacks.
 * The chrome client swaps fullscreen video in and out and toggles the system bars. The page client
 * decides which links leave the app, ends the pull-to-refresh spinner on load and reports
 * main-frame errors.
 */
package web

import android.net.Uri
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.privelor.tensports.MainActivity

/** Fullscreen video in place of the page; console lines go to the hook. */
class AppChromeClient(
    private val hook: (ConsoleMessage) -> Boolean,
    private val activity: MainActivity,
    private val customView: (View?) -> Unit,
    private val restoreBars: () -> Any?,
) : WebChromeClient() {

    /**
     * Set while fullscreen is showing; isShowingCustomView reads it for back handling.
     */
    private var customViewCallback: CustomViewCallback? = null

    val isShowingCustomView get() = customViewCallback != null

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        customViewCallback = callback
        customView(view)
        WindowInsetsControllerCompat(activity.window, activity.window.decorView)
            .hide(WindowInsetsCompat.Type.systemBars())
    }

    override fun onHideCustomView() {
        customView(null)
        // The view is removed before the WebView is told it was hidden; a call with nothing shown
        // still restores the page and the bars.
        customViewCallback?.onCustomViewHidden()
        customViewCallback = null
        restoreBars()
    }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean = hook(consoleMessage)
}

/** Sends flagged links outside; reports page loads and main-frame errors. */
class AppWebViewClient(
    private val hook: (Uri) -> Boolean,
    private val openOutside: (String) -> Unit,
    private val activity: MainActivity,
    private val pageLoaded: () -> Any?,
    private val loadError: (String) -> Unit,
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val outside = hook(request.url)
        if (outside) {
            openOutside(request.url.toString())
        }
        // True cancels the WebView's own load, so a flagged link only opens outside.
        return outside
    }

    override fun onPageFinished(view: WebView, url: String?) {
        pageLoaded()
        activity.swipeRefresh.isRefreshing = false
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Subresource failures, such as an image, are ignored.
        if (request.isForMainFrame) {
            loadError(error.description.toString())
        }
    }
}
