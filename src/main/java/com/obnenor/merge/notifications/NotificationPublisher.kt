/*
 * Posts a notification on the "main" channel with a custom layout whose tap opens MainActivity.
 * show creates the channel, builds a content PendingIntent carrying the caller's extras, a
 * deeplink number and the type, then builds the notification. It posts it under the type's id, so
 * a later notification of the same type replaces the earlier one.
 */
package com.obnenor.merge.notifications

import android.annotation.TargetApi
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.obnenor.merge.game.R
import com.obnenor.merge.common.MainActivity

class NotificationPublisher(private val app: Application) {

    private val notificationManager: NotificationManagerCompat by lazy {
        NotificationManagerCompat.from(app)
    }

    private fun buildNotification(
        title: String, desc: String, contentIntent: PendingIntent
    ): Notification {
        val view = RemoteViews("com.obnenor.merge.game", R.layout.common_notification)
        view.setImageViewResource(R.id.imageView, R.drawable.notification_image)
        view.setTextViewText(R.id.title, title)
        view.setTextViewText(R.id.description, desc)
        @Suppress("DEPRECATION")
        return NotificationCompat.Builder(app, "main")
            .setSmallIcon(R.mipmap.ic_notification)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .setContent(view)
            .setCustomContentView(view)
            .build()
    }

    @TargetApi(26)
    private fun createChannel() {
        // Channels exist only from API 26, and this channel id must match the "main" id passed to
        // the builder.
        if (Build.VERSION.SDK_INT >= 26) {
            val channel = NotificationChannel(
                "main",
                app.getString(R.string.app_name),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun createContentIntent(
        deepLink: Int, type: NotificationType, extras: (Intent.() -> Unit)?
    ): PendingIntent {
        val contentIntent = Intent(app, MainActivity::class.java)
        contentIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Caller extras run first, so the deeplink and type written after them take precedence
        // over any keys with the same name.
        extras?.invoke(contentIntent)
        contentIntent.putExtra("deeplink", deepLink)
        contentIntent.putNotificationType(type)
        // This request code equals the alarm's, but an activity PendingIntent is distinct from a
        // broadcast one, so the two do not replace each other.
        return PendingIntent.getActivity(
            app, type.getNotificationRequestCode(), contentIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE, null
        )
    }

    fun show(
        type: NotificationType,
        deepLink: Int,
        title: String,
        desc: String,
        extras: (Intent.() -> Unit)?
    ) = @Suppress("DEPRECATION") run {
        createChannel()

        val contentIntent = createContentIntent(deepLink, type, extras)
        val notification = buildNotification(title, desc, contentIntent)
        notificationManager.notify(type.id, notification)
    }
}
