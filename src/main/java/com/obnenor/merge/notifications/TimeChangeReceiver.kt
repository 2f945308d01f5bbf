package com.obnenor.merge.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.koin.core.KoinComponent

class TimeChangeReceiver : BroadcastReceiver(), KoinComponent {

    // The root scope and the instance are taken on first use (the receiver may be made before App starts Koin)
    private val timeChangedEvent: TimeChangedEvent by lazy { getKoin().get<TimeChangedEvent>() }

    /**
     * Only publishes an event. DailyNotificationManager's subscriber does the rescheduling.
     */
    override fun onReceive(context: Context, intent: Intent) {
        timeChangedEvent.notifyTimeChanged()
    }
}
