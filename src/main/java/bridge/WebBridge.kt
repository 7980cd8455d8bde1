package bridge

import android.content.Intent
import android.webkit.WebView
import com.privelor.tensports.MainActivity
import com.privelor.tensports.R
import notifications.NotificationHelper

/** Native side of the page's calls, each run on the UI thread. */
class WebBridge(
    private val activity: MainActivity,
    private val webView: WebView,
    private val notifications: () -> Any?,
    private val showSnack: (String) -> Unit,
) {

    fun openExternal(url: String) {
        webView.post {
            try {
                // An intent: URL becomes its Intent, any other URL an ACTION_VIEW of it.
                activity.startActivity(Intent.parseUri(url, Intent.URI_INTENT_SCHEME))
            } catch (e: Exception) {
                showSnack(activity.getString(R.string.no_app_for_link))
            }
        }
    }

    fun showMessage(text: String) {
        webView.post { showSnack(text) }
    }

    fun setRefreshEnabled(enabled: Boolean) {
        webView.post { activity.swipeRefresh.isEnabled = enabled }
    }

    fun showNotification(title: String, text: String, url: String) {
        webView.post { (notifications() as NotificationHelper).show(title, text, url) }
    }
}
