package com.obnenor.merge.notifications

import android.app.Application
import j.a.a.a.a.getKoin

/**
 * Each call schedules an alarm and adds another time-change subscription.
 */
fun Application.initDailyNotificationManager() {
    getKoin().e().f<DailyNotificationManager>(DailyNotificationManager::class, null, null).start()
}
