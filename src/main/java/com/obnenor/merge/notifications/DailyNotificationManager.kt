/*
 * Keeps one daily reminder alarm scheduled and builds the reminder text when it fires. start
 * schedules the next trigger and reschedules whenever TimeChangedEvent emits. The chosen time is
 * stored in GamePrefs, so later calls reuse it while it is still ahead. When the alarm's job runs,
 * DailyNotificationService calls sendNotification, which picks a random title and description pair
 * and hands it to NotificationPublisher.
 */
package com.obnenor.merge.notifications

import android.annotation.SuppressLint
import android.content.Context
import com.obnenor.merge.animation.isWeekend
import com.obnenor.merge.animation.observeOnMainThread
import com.obnenor.merge.game.R
import com.obnenor.merge.prefs.GamePrefs
import io.reactivex.rxkotlin.subscribeBy
import timber.log.Timber
import java.util.Calendar

class DailyNotificationManager(
    private val context: Context,
    private val timeChangedEvent: TimeChangedEvent,
    private val notificationPublisher: NotificationPublisher,
    private val alarmScheduler: AlarmScheduler,
    private var generalPrefs: GamePrefs
) {

    /**
     * Twenty string pairs; the first ten reuse the app name as the title.
     */
    private val notificationTextPairs: List<Pair<Int, Int>> by lazy {
        listOf(
            R.string.app_name to R.string.notification_desc_1,
            R.string.app_name to R.string.notification_desc_2,
            R.string.app_name to R.string.notification_desc_3,
            R.string.app_name to R.string.notification_desc_4,
            R.string.app_name to R.string.notification_desc_5,
            R.string.app_name to R.string.notification_desc_6,
            R.string.app_name to R.string.notification_desc_7,
            R.string.app_name to R.string.notification_desc_8,
            R.string.app_name to R.string.notification_desc_9,
            R.string.app_name to R.string.notification_desc_10,

            R.string.notification_title_11 to R.string.notification_desc_11,
            R.string.notification_title_12 to R.string.notification_desc_12,
            R.string.notification_title_13 to R.string.notification_desc_13,
            R.string.notification_title_14 to R.string.notification_desc_14,
            R.string.notification_title_15 to R.string.notification_desc_15,
            R.string.notification_title_16 to R.string.notification_desc_16,
            R.string.notification_title_17 to R.string.notification_desc_17,
            R.string.notification_title_18 to R.string.notification_desc_18,
            R.string.notification_title_19 to R.string.notification_desc_19,
            R.string.notification_title_20 to R.string.notification_desc_20,
        )
    }

    /**
     * Returns the stored trigger while it is still ahead, so rescheduling keeps one time.
     * Otherwise it sets today's 19:40:00.000, steps forward by whole days until that is not before
     * now, adds one more day if any time was stored before, and saves the result. Example: at
     * 20:00 with nothing stored, the loop gives 19:40 tomorrow; with today's 19:40 stored, the
     * extra day makes it the day after.
     */
    private fun computeNextTriggerTime(): Long {
        val instance = Calendar.getInstance()
        val now = instance.timeInMillis
        val saved = generalPrefs.dailyNotificationTime.get()
        if (saved > now) {
            return saved
        }

        // Daily notification time is 19:40
        instance.run {
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            set(Calendar.HOUR_OF_DAY, 19)
            set(Calendar.MINUTE, 40)
            while (instance.timeInMillis < now) {
                add(Calendar.DATE, 1)
            }
            if (saved > 0) {
                add(Calendar.DATE, 1)
            }
        }

        val at = instance.timeInMillis
        generalPrefs.dailyNotificationTime.set(at)
        return at
    }

    private fun scheduleDaily() {
        Timber.d("Schedule daily notifications")
        val at = computeNextTriggerTime()

        // The source extra travels with the alarm and becomes workday_1940 or weekend_1940,
        // depending on the trigger time's isWeekend result.
        alarmScheduler.scheduleAlarm(NotificationType.Daily, at) {
            putDeeplinkSource(
                "${if (at.isWeekend()) "weekend" else "workday"}_1940"
            )
        }
    }

    private fun showNotification(type: NotificationType, source: String?) {
        val (titleResId, descResId) = notificationTextPairs.random()
        val title = context.getString(titleResId)
        val desc = context.getString(descResId)
        notificationPublisher.show(type, 1, title, desc) {
            putDeeplinkSource(source)
        }
    }

    fun sendNotification(type: NotificationType, source: String?) {
        showNotification(type, source)
    }

    /**
     * Each call adds another subscription whose Disposable is dropped, so that subscription lasts
     * as long as the subject does.
     */
    @SuppressLint("CheckResult")
    fun start() {
        scheduleDaily()

        timeChangedEvent.observeTimeChanges()
            .observeOnMainThread()
            .subscribeBy(onNext = {
                scheduleDaily()
            })
    }
}
