/*
 * Tests the daily notification from scheduling to the posted notification. launch() starts the
 * app. Robolectric's AlarmManager shadow then shows the next alarm, which must fall at 19:40 local
 * time. The first test follows that alarm through the receiver, the job and the service to the
 * notification and its tap intent. The second test moves the default time zone and sends time
 * broadcasts to check the alarm is moved or kept.
 */
package com.obnenor.merge.notifications

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Intent
import com.obnenor.merge.campaigns.AppScreenTest
import com.obnenor.merge.common.MainActivity
import com.obnenor.merge.prefs.GamePrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone

class DailyNotificationTest : AppScreenTest() {

    /**
     * Read when the test instance is made, before any test changes the zone, so zoneBack can
     * restore it.
     */
    private val zone = TimeZone.getDefault()

    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * Throws if nothing is scheduled.
     */
    private val alarm get() = alarms.peekNextScheduledAlarm()!!

    private fun calendar(millis: Long = System.currentTimeMillis()) = Calendar.getInstance().apply { timeInMillis = millis }

    private fun dayOf(millis: Long) = calendar(millis).get(Calendar.DAY_OF_YEAR)

    /**
     * Calendar uses the default zone, so the hour and minute are checked in whatever zone the test
     * set.
     */
    private fun assertAt1940(trigger: Long) = calendar(trigger).run {
        assertEquals(19, get(Calendar.HOUR_OF_DAY)); assertEquals(40, get(Calendar.MINUTE))
    }

    /** Moves the device to a zone where it is now hh:00. */
    private fun zoneWhereItIs(hour: Int) {
        // Worked example for hour 10 at 14:30 UTC: (600 - 840 - 30 + 2880) % 1440 = 1170. That is
        // above 840, so it becomes -270, UTC-4:30, where it is 10:00. The + 2880 keeps the
        // dividend positive. The fold keeps offsets within -9:59 to +14:00, and seconds are not
        // zeroed.
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        var minutes = (hour * 60 - utc.get(Calendar.HOUR_OF_DAY) * 60 - utc.get(Calendar.MINUTE) + 2880) % 1440
        if (minutes > 14 * 60) minutes -= 1440
        TimeZone.setDefault(SimpleTimeZone(minutes * 60_000, "UTC+${minutes}m"))
    }

    @After
    fun zoneBack() = TimeZone.setDefault(zone)

    private fun timeChanged(action: String) {
        // idle() lets the app's receivers handle the broadcast before the alarm is read.
        app.sendBroadcast(Intent(action))
        idle()
    }

    @Test
    fun theStartSchedules1940WhoseAlarmPostsTheNotificationWithItsDeepLink() {
        launch()
        // The trigger must lie ahead, at most 24 hours away.
        val trigger = alarm.triggerAtTime
        assertAt1940(trigger)
        assertTrue(trigger > System.currentTimeMillis() && trigger - System.currentTimeMillis() <= 24 * 3600_000L)

        // the alarm's broadcast, delivered as the system does to the manifest's receiver
        val fired = shadowOf(alarm.operation!!).savedIntent
        assertEquals(NotificationReceiver::class.java.name, fired.component!!.className)
        // The receiver is called directly with the alarm's saved intent. It must queue exactly one
        // job, with the Daily job id.
        NotificationReceiver().onReceive(app, fired)
        idle()
        val job = app.getSystemService(JobScheduler::class.java).allPendingJobs.single()
        assertEquals(NotificationType.Daily.getServiceJobId(), job.id)

        // The fired intent itself is the work handed to the service.
        val work = fired
        val source = work.getDeeplinkSource()!!
        // Its source must be the workday or the weekend 19:40 source.
        assertTrue(source == "workday_1940" || source == "weekend_1940")
        val service = Robolectric.buildService(DailyNotificationService::class.java).create().get()
        // onHandleWork is called by reflection, with setAccessible, instead of through the job.
        DailyNotificationService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
            .apply { isAccessible = true }.invoke(service, work)

        // Exactly one notification, on channel "main". Its tap opens MainActivity with deeplink 1,
        // the same source and the Daily type.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("main", notification.channelId)
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals(1, tap.getIntExtra("deeplink", 0))
        assertEquals(source, tap.getDeeplinkSource())
        assertEquals(NotificationType.Daily, tap.getNotificationType())
    }

    @Test
    fun aZoneOrTimeChangeReschedulesToday1940BeforeItAndTomorrowAfter() {
        launch()
        val prefs = GamePrefs(app)
        // At 10:00, 19:40 is still ahead today. The stored time is deleted so the broadcast works
        // out a new trigger.
        zoneWhereItIs(10)
        prefs.dailyNotificationTime.delete()
        timeChanged(Intent.ACTION_TIME_CHANGED)
        assertAt1940(alarm.triggerAtTime)
        assertEquals(dayOf(System.currentTimeMillis()), dayOf(alarm.triggerAtTime))

        // At 20:00, 19:40 has passed, so the trigger moves to the next day.
        zoneWhereItIs(20)
        prefs.dailyNotificationTime.delete()
        timeChanged(Intent.ACTION_TIMEZONE_CHANGED)
        val tomorrow = alarm.triggerAtTime
        assertAt1940(tomorrow)
        assertEquals(dayOf(System.currentTimeMillis() + 24 * 3600_000L), dayOf(tomorrow))

        // a trigger still ahead is kept
        timeChanged(Intent.ACTION_TIME_CHANGED)
        // With the stored trigger still ahead, another broadcast keeps it: same time, same stored
        // value and still only one alarm.
        assertEquals(tomorrow, alarm.triggerAtTime)
        assertEquals(tomorrow, prefs.dailyNotificationTime.get())
        assertEquals(1, alarms.scheduledAlarms.size)
    }
}
