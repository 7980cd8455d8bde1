/*
 * Posts one notification per page request, each with its own id and a tap intent that carries the
 * url as a deep-link extra.
 */
package notifications

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import channels.NotificationChannels
import com.privelor.tensports.MainActivity

/** Posts the page's notifications; a tap opens MainActivity on the url. */
class NotificationHelper(private val context: Context) {

    private var nextId = 1

    fun show(title: String, text: String, url: String) {
        val manager = NotificationManagerCompat.from(context)
        // With notifications off, nothing is posted and nextId stays unchanged.
        if (!manager.areNotificationsEnabled()) {
            return
        }
        val intent = Intent(context, MainActivity::class.java).putExtra("com.privelor.tensports.DEEP_LINK", url)
        // Using nextId as the request code keeps each PendingIntent distinct; with one shared code
        // a later notification would reuse the first intent and its url, since extras don't count
        // when intents are matched.
        val tap = PendingIntent.getActivity(context, nextId, intent, PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(context, NotificationChannels.CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(tap)
            .build()
        manager.notify(nextId++, notification)
    }
}
