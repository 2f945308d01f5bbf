/*
 * Resolves DailyNotificationManager from Koin and starts its daily scheduling.
 */
package com.obnenor.merge.notifications

import android.app.Application
import org.koin.android.ext.android.getKoin

fun Application.initDailyNotificationManager() {
    getKoin().get<DailyNotificationManager>().start()
}
