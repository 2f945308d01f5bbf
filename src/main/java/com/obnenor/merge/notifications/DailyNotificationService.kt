/*
 * Runs the fired daily alarm as background work, showing the notification with the deeplink source
 * copied over by NotificationReceiver.
 */
package com.obnenor.merge.notifications

import android.content.Intent
import androidx.core.app.JobIntentService
import org.koin.android.ext.android.getKoin

class DailyNotificationService : JobIntentService() {

    private val notifier: DailyNotificationManager by lazy {
        getKoin().get<DailyNotificationManager>()
    }

    override fun onHandleWork(intent: Intent) {
        notifier.sendNotification(NotificationType.Daily, intent.getDeeplinkSource())
    }
}
