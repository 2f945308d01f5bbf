package com.obnenor.merge.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.koin.core.KoinComponent

class TimeChangeReceiver : BroadcastReceiver(), KoinComponent {

    // The root scope is taken at construction, the instance is resolved on first use
    private val timeChangedEvent: TimeChangedEvent by getKoin().let { rootScope ->
        lazy { rootScope.get<TimeChangedEvent>() }
    }

    /**
     * Only publishes an event. DailyNotificationManager's subscriber does the rescheduling.
     */
    override fun onReceive(context: Context, intent: Intent) {
        timeChangedEvent.notifyTimeChanged()
    }
}
