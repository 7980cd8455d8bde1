/*
 * Exposes three page-callable methods, each forwarded to the activity's WebBridge, which posts it
 * to the UI thread.
 */
package jsbridge

import android.webkit.JavascriptInterface
import com.privelor.tensports.MainActivity

/** `window.AndroidBridge`: the page's calls, handed to the WebBridge. */
class JsBridge(private val activity: MainActivity) {

    /**
     * Only JavascriptInterface methods are visible to page script, which calls them off the UI
     * thread.
     */
    @JavascriptInterface
    fun showMessage(text: String) = activity.webBridge.showMessage(text)

    @JavascriptInterface
    fun setRefreshEnabled(enabled: Boolean) = activity.webBridge.setRefreshEnabled(enabled)

    @JavascriptInterface
    fun showNotification(title: String, text: String, url: String) =
        activity.webBridge.showNotification(title, text, url)
}
