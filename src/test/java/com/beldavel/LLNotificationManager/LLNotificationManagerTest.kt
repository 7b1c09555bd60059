/*
 * Checks the notification plug-in through its static entry points under Robolectric. Each test
 * starts the activity and calls LLNotificationInit, then schedules through a helper with fixed
 * defaults. It inspects the shadow AlarmManager, the id sets saved in preferences, and the posted
 * notifications. An alarm fires when its PendingIntent is sent and the main looper is idled.
 * toBackground marks the process as cached, and the tests expect posting only in that state.
 */
package com.beldavel.LLNotificationManager

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.os.Process
import android.widget.TextView
import com.beldavel.LLActivity.LLActivity
import com.beldavel.LLActivity.util.LLCustomPreferences
import com.beldavel.LLNotificationManager.LLNotificationManager.*
import com.beldavel.LLNotificationManager.customview.INotificationCustomViewFactory
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.GregorianCalendar

@RunWith(RobolectricTestRunner::class)
class LLNotificationManagerTest {
    private lateinit var activity: LLActivity
    private lateinit var alarms: AlarmManager
    private lateinit var notifications: NotificationManager

    @Before
    fun startApp() {
        activity = Robolectric.buildActivity(LLActivity::class.java).setup().get()
        alarms = activity.getSystemService(AlarmManager::class.java)!!
        notifications = activity.getSystemService(NotificationManager::class.java)!!
        LLNotificationInit()
    }

    /**
     * The default date uses the MM/dd/yyyy HH:mm:ss pattern the scheduler parses, and lies in the
     * future so the alarms stay pending.
     */
    private fun schedule(key: String, date: String = "12/24/2026 18:30:00", days: Int = 1, background: String = "",
                         icon: String = "app_icon", factory: String? = null) =
        LLNotificationScheduleLocalNotification(key, "7", icon, "", background, "Title", 0xFFFFFFFF.toInt(),
            "Text", 0xFF000000.toInt(), date, days, factory)

    private fun scheduled() = shadowOf(alarms).scheduledAlarms

    /**
     * The scheduler saves ids as strings under "LLNotificationManager." plus the key. This returns
     * null once nothing is saved.
     */
    private fun savedIds(key: String) = LLCustomPreferences.getStringSet(activity, "LLNotificationManager.$key", null)

    private fun toBackground() {
        val process = ActivityManager.RunningAppProcessInfo(activity.packageName, Process.myPid(), arrayOf(activity.packageName))
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        shadowOf(activity.getSystemService(ActivityManager::class.java)).setProcesses(listOf(process))
    }

    private fun fire(index: Int = 0) {
        // Sorting by trigger time makes index 0 the earliest repeat and index 1 the next day's.
        scheduled().sortedBy { it.triggerAtTime }[index].operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun posted(): List<Notification> = shadowOf(notifications).allNotifications

    @Test
    fun initCreatesTheDefaultChannel() {
        assertNotNull(notifications.getNotificationChannel("default_channel"))
    }

    @Test
    fun scheduleSetsOneExactAlarmADayAndSavesTheirIds() {
        schedule("daily", days = 3)
        val set = scheduled().sortedBy { it.triggerAtTime }
        // GregorianCalendar months count from 0, so 11 is the twelfth month. 86_400_000 ms is one
        // day, so the three repeats fall a day apart at the same time.
        val first = GregorianCalendar(2026, 11, 24, 18, 30).timeInMillis
        assertEquals(listOf(first, first + 86_400_000, first + 2 * 86_400_000), set.map { it.triggerAtTime })
        assertTrue(set.all { it.type == AlarmManager.RTC_WAKEUP })
        // The saved ids are the PendingIntent request codes written as strings.
        assertEquals(set.map { shadowOf(it.operation).requestCode.toString() }.toSet(), savedIds("daily"))

        // A date in another pattern schedules nothing and saves nothing, so the count stays at the
        // earlier three.
        schedule("invalid", date = "2026-12-24")
        assertEquals(3, scheduled().size)
        assertNull(savedIds("invalid"))
    }

    @Test
    fun fiveOrMoreRepeatsAreScheduledOnAThread() {
        // Five repeats are scheduled off the calling thread. The test therefore polls every 10 ms,
        // for up to five seconds, until all five ids are saved before it checks.
        schedule("weekly", days = 5)
        val deadline = System.currentTimeMillis() + 5000
        while (savedIds("weekly")?.size != 5 && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertEquals(5, scheduled().size)
        assertEquals(5, savedIds("weekly")?.size)
    }

    @Test
    fun cancelRemovesEveryAlarmSavedUnderTheKey() {
        schedule("daily", days = 2)
        // A second schedule under the same key adds to its saved ids. Cancelling must remove all
        // three alarms, from both calls, while "other" stays.
        schedule("daily", date = "12/30/2026 09:00:00")
        schedule("other")
        LLNotificationCancelAllLocalNotificationWithKey("daily")
        assertEquals(listOf("other"), scheduled().map { LLLocalNotification.create(shadowOf(it.operation).savedIntent.extras).key })
        assertNull(savedIds("daily"))
    }

    @Test
    fun alarmInTheBackgroundPostsOneNotificationPerKey() {
        schedule("daily", days = 2)
        toBackground()
        fire()
        val notification = posted().single()
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Text", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(com.alrero.tanks.R.drawable.app_icon, notification.smallIcon.resId)
        assertEquals("daily", LLLocalNotification.create(notification.extras).key)

        // Firing the second day's alarm leaves the count at one, so a key shows a single
        // notification.
        fire(index = 1)
        assertEquals(1, posted().size)
    }

    @Test
    fun nothingIsPostedInTheForegroundOrWithoutAnIcon() {
        // The process is not yet cached, so firing posts nothing. The later cancel removes
        // "daily", so the next fire() reaches only the "noIcon" alarm.
        schedule("daily")
        fire()
        assertTrue(posted().isEmpty())

        toBackground()
        LLNotificationCancelAllLocalNotificationWithKey("daily")
        // When the small-icon name matches no drawable, no notification is posted.
        schedule("noIcon", icon = "no_such_icon")
        fire()
        assertTrue(posted().isEmpty())
    }

    @Test
    fun backgroundTextureGivesTheCustomView() {
        schedule("daily", background = "app_icon")
        toBackground()
        fire()
        // A non-empty background name gives a custom contentView. Applying it checks that the
        // titles and colours reached the real text views.
        val view = posted().single().contentView.apply(activity, null)
        val texts = listOf(com.alrero.tanks.R.id.notification_title, com.alrero.tanks.R.id.notification_text)
            .map { view.findViewById<TextView>(it)!! }
        assertEquals(listOf("Title", "Text"), texts.map { it.text.toString() })
        assertEquals(listOf(0xFFFFFFFF.toInt(), 0xFF000000.toInt()), texts.map { it.currentTextColor })
    }

    @Test
    fun factoryThatCannotBeBuiltFallsBackToThePlainNotification() {
        // Passing the interface's own name lets create load the class, but no instance can be
        // built from it. The notification must then fall back to the plain form, with a null
        // contentView, even though a background is given.
        schedule("daily", background = "app_icon", factory = INotificationCustomViewFactory::class.java.name)
        toBackground()
        fire()
        val notification = posted().single()
        assertNull(notification.contentView)
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE))
    }
}
