package com.obnenor.merge.notifications

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Intent
import com.obnenor.merge.campaigns.AppScreenTest
import com.obnenor.merge.common.MainActivity
import com.obnenor.merge.prefs.GamePrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

class DailyNotificationTest : AppScreenTest() {

    private val alarm get() = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!

    private fun calendar(millis: Long = System.currentTimeMillis()) = Calendar.getInstance().apply { timeInMillis = millis }

    private fun dayOf(millis: Long) = calendar(millis).get(Calendar.DAY_OF_YEAR)

    private fun assertAt1940(trigger: Long) = calendar(trigger).run {
        assertEquals(19, get(Calendar.HOUR_OF_DAY)); assertEquals(40, get(Calendar.MINUTE))
    }

    /** Moves the clock forward to the next hh:00. */
    private fun clockTo(hour: Int) {
        val now = calendar()
        val target = calendar().apply { set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        if (!target.after(now)) target.add(Calendar.DATE, 1)
        idle(target.timeInMillis - now.timeInMillis)
    }

    private fun timeChanged(action: String) {
        app.sendBroadcast(Intent(action))
        idle()
    }

    @Test
    fun theStartSchedules1940WhoseAlarmPostsTheNotificationWithItsDeepLink() {
        launch()
        val trigger = alarm.triggerAtTime
        assertAt1940(trigger)
        assertTrue(trigger > System.currentTimeMillis() && trigger - System.currentTimeMillis() <= 24 * 3600_000L)

        alarm.operation.send()
        idle()
        val job = shadowOf(app.getSystemService(JobScheduler::class.java)).allPendingJobs.single()
        assertEquals(NotificationType.Daily.getServiceJobId(), job.id)

        val work = shadowOf(alarm.operation).savedIntent
        val source = work.getDeeplinkSource()!!
        assertTrue(source == "workday_1940" || source == "weekend_1940")
        val service = Robolectric.buildService(DailyNotificationService::class.java).create().get()
        DailyNotificationService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
            .apply { isAccessible = true }.invoke(service, work)

        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("main", notification.channelId)
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals(1, tap.getIntExtra("deeplink", 0))
        assertEquals(source, tap.getDeeplinkSource())
        assertEquals(NotificationType.Daily, tap.getNotificationType())
    }

    @Test
    fun aTimeOrZoneChangeReschedulesToday1940BeforeItAndTomorrowAfter() {
        launch()
        val prefs = GamePrefs(app)
        clockTo(10)
        prefs.dailyNotificationTime.delete()
        timeChanged(Intent.ACTION_TIME_CHANGED)
        assertAt1940(alarm.triggerAtTime)
        assertEquals(dayOf(System.currentTimeMillis()), dayOf(alarm.triggerAtTime))

        clockTo(20)
        prefs.dailyNotificationTime.delete()
        timeChanged(Intent.ACTION_TIMEZONE_CHANGED)
        val tomorrow = alarm.triggerAtTime
        assertAt1940(tomorrow)
        assertEquals(dayOf(System.currentTimeMillis() + 24 * 3600_000L), dayOf(tomorrow))

        // a trigger still ahead is kept
        timeChanged(Intent.ACTION_TIME_CHANGED)
        assertEquals(tomorrow, alarm.triggerAtTime)
        assertEquals(tomorrow, prefs.dailyNotificationTime.get())
    }
}
