/*
 * Builds the app's single notification channel under a fixed id.
 */
package channels

import android.app.NotificationChannel
import android.app.NotificationManager

/** The app's notification channel. */
object NotificationChannels {

    const val CHANNEL_ID = "tensports_default"

    /**
     * Stays IMPORTANCE_NONE until prepare runs, so buildChannel must come after prepare to get
     * default importance.
     */
    private var importance = NotificationManager.IMPORTANCE_NONE

    /** Readies the channel's importance. */
    fun prepare() {
        importance = NotificationManager.IMPORTANCE_DEFAULT
    }

    fun buildChannel(name: String, description: String): NotificationChannel =
        NotificationChannel(CHANNEL_ID, name, importance).also { it.description = description }
}
