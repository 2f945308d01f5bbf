/*
 * Handles the alarm broadcast by reading the type and deeplink source and mapping the type to its
 * job service. It then enqueues the work under the type's job id, passing on only those two
 * extras.
 */
package com.obnenor.merge.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import timber.log.Timber

class NotificationReceiver : BroadcastReceiver() {

    fun <T> enqueueNotification(
        context: Context,
        cls: Class<T>,
        notificationType: NotificationType,
        source: String?
    ) {
        Timber.d("NotificationReceiver: enqueueWork $cls")

        @Suppress("DEPRECATION")
        JobIntentService.enqueueWork(
            context, cls, notificationType.getServiceJobId(), Intent(context, cls)
                .apply {
                    putNotificationType(notificationType)
                    putDeeplinkSource(source)
                }
        )
    }

    override fun onReceive(context: Context, intent: Intent?) {
        val type = intent?.getNotificationType()
        val source = intent?.getDeeplinkSource()
        Timber.d("NotificationReceiver: $type $source")

        // The when covers every enum value plus null, so a new NotificationType fails to compile
        // until it is given a service here.
        val serviceClass: Class<*>? = when (type) {
            NotificationType.Daily -> DailyNotificationService::class.java
            null -> null
        }

        if (serviceClass != null && type != null) {
            enqueueNotification(context, serviceClass, type, source)
        }
    }
}
