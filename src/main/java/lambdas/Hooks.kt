package lambdas

import android.net.Uri
import android.util.Log
import android.webkit.ConsoleMessage

/** 1: logs the page's console line and marks it handled. */
class ChromeHook(val index: Int) : (ConsoleMessage) -> Boolean {

    override fun invoke(message: ConsoleMessage): Boolean {
        Log.d("TenSportsWeb", message.message())
        return true
    }
}

/** 7: true for a link that is not http(s). */
class WebClientHook(val index: Int) : (Uri) -> Boolean {

    override fun invoke(uri: Uri) = uri.scheme?.lowercase() !in setOf("http", "https")
}
