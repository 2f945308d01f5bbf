package com.obnenor.merge.notifications.init

import android.app.Application
import org.koin.android.ext.android.get

/**
 * Manual initialization of OneSignal SDK
 */
fun Application.initOneSignal() {
    // Resolves the singleton initializer through Koin and starts it with this Application.
    get<NotificationsInitializer>().initialize(this)
}
