package callbacks

import androidx.activity.OnBackPressedCallback
import com.privelor.tensports.MainActivity

/** Back: the WebView goes back if it can, else the activity finishes. */
class BackPressCallback(private val activity: MainActivity) : OnBackPressedCallback(true) {

    override fun handleOnBackPressed() {
        if (!activity.webViewHelper.goBack()) {
            activity.finish()
        }
    }
}
