package webview

import android.webkit.WebView
import com.privelor.tensports.MainActivity

/** Back navigation inside the WebView. */
class WebViewHelper(private val activity: MainActivity, private val webView: WebView) {

    /** Leaves fullscreen, else goes back; false if it can't. */
    fun goBack(): Boolean {
        if (activity.chromeClient.isShowingCustomView) {
            activity.chromeClient.onHideCustomView()
            return true
        }
        if (webView.canGoBack()) {
            webView.goBack()
            return true
        }
        return false
    }
}
