/*
 * Schedules exact wake-up alarms that broadcast to NotificationReceiver at a given wall-clock
 * time. scheduleAlarm builds the broadcast intent from the caller's extras and the notification
 * type, wraps it in a PendingIntent keyed by the type's request code, and hands it to
 * AlarmManager.
 */
package com.obnenor.merge.notifications

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.obnenor.merge.animation.debugEnabled
import java.text.DateFormat
import java.util.Date
import timber.log.Timber

class AlarmScheduler(private val context: Context, private val alarmManager: AlarmManager) {

    private fun createAlarmIntent(
        context: Context, type: NotificationType, extras: (Intent.() -> Unit)?
    ): Intent = Intent(context, NotificationReceiver::class.java).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Caller extras run before the type is written, so they cannot replace the type extra.
        extras?.invoke(this)
        putNotificationType(type)
    }

    private fun setAlarm(intent: PendingIntent, trigger: Long) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, intent)
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, trigger, intent)
        }
    }

    fun scheduleAlarm(type: NotificationType, trigger: Long, extras: (Intent.() -> Unit)?) {
        if (debugEnabled) {
            val at = DateFormat.getDateTimeInstance().format(Date(trigger))
            Timber.d("Schedule alarm $type at $at")
        }

        val intent = createAlarmIntent(context, type, extras)
        // The request code and target are the same for each type, so rescheduling a type replaces
        // its earlier alarm instead of adding a second one.
        val pendingIntent = PendingIntent.getBroadcast(
            context, type.getNotificationRequestCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        setAlarm(pendingIntent, trigger)
    }
}
