/*
 * Drives every plug-in in one Robolectric run and prints the results. It schedules two
 * notifications a minute ahead, marks the process as cached, and fires the earliest alarm of each
 * key. It then prints the posted notifications, cancels one key, collects the volume flow during
 * two settings changes, and takes two token numbers. The test has no asserts, so it passes unless
 * a call throws.
 */
package com.alrero.tanks

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.NotificationManager
import android.media.AudioManager
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.widget.TextView
import com.beldavel.LLActivity.LLActivity
import com.beldavel.LLNotificationManager.LLLocalNotification
import com.beldavel.LLNotificationManager.LLNotificationManager
import com.unity3d.ads.core.data.datasource.AndroidDynamicDeviceInfoDataSource
import com.unity3d.ads.core.data.repository.AndroidSessionRepository
import com.unity3d.ads.core.domain.CommonTokenNumberProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date

/*
 * Does the Unity engine's part, which is not in this project: starts the app under Robolectric,
 * calls the plug-ins as the engine would and prints what happens. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        // setup() runs onCreate, which stores the instance, so getSelfInstance() prints the
        // activity rather than null.
        val activity = Robolectric.buildActivity(LLActivity::class.java).setup().get()
        println("Started ${LLActivity.getSelfInstance()}")
        val alarms = shadowOf(activity.getSystemService(AlarmManager::class.java))
        // Each alarm's key and id come from the extras of the PendingIntent's saved intent, which
        // is the Bundle convertToBundle produced.
        fun printAlarms() = alarms.scheduledAlarms.forEach {
            val n = LLLocalNotification.create(shadowOf(it.operation).savedIntent.extras)
            println("  alarm at ${Date(it.triggerAtTime)}: key ${n.key}, id ${n.id}")
        }

        LLNotificationManager.LLNotificationInit()
        // The date string must use the pattern the scheduler parses; 60_000 ms puts it one minute
        // ahead.
        val inAMinute = SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(Date(System.currentTimeMillis() + 60_000))
        // Two days per key gives two alarms each, so four lines print. The two calls differ in the
        // background name: empty here, "app_icon" for "custom".
        LLNotificationManager.LLNotificationScheduleLocalNotification("plain", "1", "app_icon", "", "",
            "Your tanks are ready", 0xFFFFFFFF.toInt(), "Come back to battle", 0xFF000000.toInt(), inAMinute, 2, null)
        LLNotificationManager.LLNotificationScheduleLocalNotification("custom", "2", "app_icon", "", "app_icon",
            "Daily bonus", 0xFFFFFF00.toInt(), "Collect your reward", 0xFFFFFFFF.toInt(), inAMinute, 2, null)
        println("Alarms set:")
        printAlarms()

        // Marks this process as cached. In the manager tests, a notification is posted only in
        // this state.
        val process = ActivityManager.RunningAppProcessInfo(activity.packageName, Process.myPid(), arrayOf(activity.packageName))
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        shadowOf(activity.getSystemService(ActivityManager::class.java)).setProcesses(listOf(process))
        for (key in listOf("plain", "custom")) {
            // Sends only the earliest alarm of each key. The manager test shows that sending a
            // key's second repeat still leaves one posted notification for that key.
            alarms.scheduledAlarms.filter { LLLocalNotification.create(shadowOf(it.operation).savedIntent.extras).key == key }
                .minBy { it.triggerAtTime }.operation!!.send()
            // The alarm's broadcast runs on the main looper, so idling it delivers the broadcast
            // before the notifications are read.
            shadowOf(Looper.getMainLooper()).idle()
        }
        println("Notifications posted:")
        shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
            val n = LLLocalNotification.create(it.extras)
            // contentView is null for a plain notification. For a custom one, apply inflates it so
            // its text views can be read.
            val view = it.contentView?.apply(activity, null)
            // Falls back to the value from the extras when there is no inflated view or the view
            // lacks that id.
            val text = { id: Int, plain: String? -> view?.findViewById<TextView>(id)?.text ?: plain }
            println("  ${if (view != null) "custom view" else "plain"}, channel ${it.channelId}, small icon ${it.smallIcon.resId}: " +
                "title '${text(R.id.notification_title, n.title)}', text '${text(R.id.notification_text, n.text)}'")
        }

        // Afterwards, only the two "custom" alarms should print.
        LLNotificationManager.LLNotificationCancelAllLocalNotificationWithKey("plain")
        println("Alarms left after cancelling 'plain':")
        printAlarms()

        val audio = activity.getSystemService(AudioManager::class.java)!!
        runBlocking {
            // Dispatchers.Unconfined runs the collector until its first suspension inside launch,
            // so the observer is registered before the volume changes below.
            val volume = launch(Dispatchers.Unconfined) {
                AndroidDynamicDeviceInfoDataSource(activity).volumeSettingsChange().collect { println("Volume event: $it") }
            }
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
            // Each change is followed by notifyChange on the settings URI the flow observes, which
            // is what triggers its observer.
            activity.contentResolver.notifyChange(Settings.System.CONTENT_URI, null)
            audio.ringerMode = AudioManager.RINGER_MODE_SILENT
            activity.contentResolver.notifyChange(Settings.System.CONTENT_URI, null)
            // Cancelling ends the flow's awaitClose, which unregisters the observer.
            volume.cancel()
        }
        val provider = CommonTokenNumberProvider(AndroidSessionRepository())
        // The ads test expects these two numbers to be equal.
        println("Token numbers: ${provider()}, ${provider()}")
    }
}
