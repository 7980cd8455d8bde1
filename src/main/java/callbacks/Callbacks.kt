package callbacks

import android.content.Context
import android.view.MotionEvent
import android.view.View
import androidx.activity.result.ActivityResultCallback
import androidx.core.splashscreen.SplashScreen
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import appconfig.SettingsRepository
import com.privelor.tensports.MainActivity

/** Holds the splash until a config or the overlay goes; reloads on refresh. */
class ActivityCallback(private val activity: MainActivity) :
    SplashScreen.KeepOnScreenCondition, SwipeRefreshLayout.OnRefreshListener {

    override fun shouldKeepOnScreen() = activity.config == null && !activity.overlayHidden

    override fun onRefresh() {
        activity.webView.reload()
    }
}

/** 0: removes the loading overlay once it has faded out. */
class ActivityRunnable(private val activity: MainActivity, val index: Int) : Runnable {

    override fun run() {
        activity.loadingOverlay.visibility = View.GONE
    }
}

/** Shows a fullscreen custom view in place of the page; null undoes it. */
class ChromeClientCallback(private val activity: MainActivity) : (View?) -> Unit {

    override fun invoke(view: View?) {
        val container = activity.frameContainer
        container.removeAllViews()
        if (view != null) {
            container.addView(view)
        }
        container.visibility = if (view != null) View.VISIBLE else View.GONE
        activity.swipeRefresh.visibility = if (view != null) View.GONE else View.VISIBLE
    }
}

/** 0: the permission answer (posting checks it). 1: pads by the system bars. */
class IndexedCallback(val index: Int) : ActivityResultCallback<Boolean>, OnApplyWindowInsetsListener {

    override fun onActivityResult(result: Boolean) = Unit

    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
        return insets
    }
}

/** 0: restores the system bars. 1: the notification helper. 2: hides the overlay. 3: the settings. */
class OwnerCallback(private val owner: Any, private val index: Int) : () -> Any? {

    override fun invoke(): Any? = when (index) {
        0 -> (owner as MainActivity).configureSystemBars()
        1 -> (owner as MainActivity).notificationHelper
        2 -> (owner as MainActivity).hideLoadingOverlay()
        else -> SettingsRepository(owner as Context)
    }
}

/** Focuses the touched view so page inputs get the keyboard; never consumes. */
class TouchListener : View.OnTouchListener {

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN && !v.hasFocus()) {
            v.requestFocus()
        }
        return false
    }
}

/** 0: opens a non-web link outside the app. 1: tells of a main-frame load error. */
class WebClientCallback(private val activity: MainActivity, private val index: Int) : (String) -> Unit {

    override fun invoke(value: String) {
        if (index == 0) {
            activity.webBridge.openExternal(value)
        } else {
            activity.showSnack(value)
        }
    }
}
