/*
 * Schedules local notifications as exact alarms and posts them when the alarm broadcast comes back
 * to this same class. The static exported methods reach one shared instance, which takes the
 * current activity from LLActivity, parses the date string and sets one wake-up alarm per day for
 * the requested number of days. It stores each alarm's id in preferences under the caller's key so
 * that a later cancel by key can find and remove them. When an alarm fires, onReceive rebuilds the
 * notification from the intent extras and posts it only while the app is not in the foreground and
 * no notification with the same key is showing. LLNotificationInit creates the channel that posted
 * notifications use on Android 8 and later.
 */
package com.beldavel.LLNotificationManager;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.LLCustomPreferences;
import com.beldavel.LLNotificationManager.customview.INotificationCustomViewFactory;
import com.beldavel.LLNotificationManager.customview.NotificationCustomBackgroundViewFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Broadcasts aimed at this class are handled by an instance the system builds through the
 * no-argument constructor, so onReceive relies only on its context and intent, never on the
 * singleton's fields.
 */
public class LLNotificationManager extends BroadcastReceiver {

    /**
     * strDate must match this month/day/year pattern with 24-hour time; it is parsed in the
     * device's default locale and time zone.
     */
    private static final String DATE_FORMAT = "MM/dd/yyyy HH:mm:ss";

    private static final String TAG = LLNotificationManager.class.getSimpleName();
    private static final String DEFAULT_CHANNEL_ID = "default_channel";
    private static final String DEFAULT_CHANNEL_NAME = "General";
    private static final boolean TEST = false;
    /**
     * Compared with daysRepeat to choose between running the scheduling loop inline or on the
     * background executor.
     */
    private static final int MAX_COUNT_DAYS_REPEAT_WITHOUT_ASYNC = 5;

    public static final String DEFAULT_ICON_RES_TYPE = "drawable";

    private static LLNotificationManager instanceTest;
    private Activity activity;

    private String preferencesPrefix = "";
    /**
     * A single thread runs submitted scheduling jobs one at a time, in the order they were
     * submitted.
     */
    private final ExecutorService scheduler = Executors.newSingleThreadExecutor();
    /**
     * Holds only the most recently submitted job; because the executor has one thread and runs
     * jobs in order, once this job is done every earlier one is done too.
     */
    private Future<?> lastScheduling;

    /**
     * Holder class: the instance is built on first use of getInstance, and the JVM's class
     * initialisation makes that creation thread-safe.
     */
    private static class Singleton {
        private static final LLNotificationManager instance = new LLNotificationManager();

        private static LLNotificationManager getInstance() {
            if (!TEST) {
                return instance;
            } else {
                return instanceTest;
            }
        }
    }

    private static LLNotificationManager getInstance() {
        return LLNotificationManager.Singleton.getInstance();
    }

    /**
     * Built lazily; a key "daily" is stored under the preference name
     * "LLNotificationManager.daily".
     */
    private String getPreferencesPrefix() {
        if (preferencesPrefix.isEmpty()) {
            preferencesPrefix = LLNotificationManager.class.getSimpleName() + ".";
        }
        return preferencesPrefix;
    }

    public LLNotificationManager() {
        LLCustomDebug.logDebug(TAG, "Start LLNotificationManager");
    }

    public LLNotificationManager(Activity activity) {
        if (TEST) {
            instanceTest = this;
            activity = activity;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle notificationData = intent.getExtras();
        // The extras are the bundle that setLocalNotification attached with convertToBundle, so
        // all fields of the scheduled notification are available here.
        LLLocalNotification n = LLLocalNotification.create(notificationData);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The bundle id is the package name recorded at scheduling time. Posting is skipped while
        // the app is visible, and also when a notification with the same key is already showing,
        // so repeats that share a key never stack.
        if (n.getAppBundleId() != null && !isAppOnForeground(context) && !isNotificationActive(nm, n.getKey())) {
            // Tapping the notification opens the app's launcher activity.
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(n.getAppBundleId());
            TaskStackBuilder.create(context).addNextIntent(launchIntent);

            PendingIntent pi;
            // Android 12 and later require an explicit mutability flag. Request code 0 plus
            // FLAG_UPDATE_CURRENT makes every notification share one content PendingIntent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pi = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pi = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // On Android 8 and later the channel id must match the channel created in init.
            NotificationCompat.Builder b = new NotificationCompat.Builder(context, DEFAULT_CHANNEL_ID);

            b.setAutoCancel(true)
                    .setContentIntent(pi)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                    .setExtras(notificationData);

            boolean isCustomView = false;
            try {
                // The factory is built through its public no-argument constructor. Any failure,
                // such as a missing constructor or an error inside create, is logged and falls
                // back to the plain title and text layout.
                Class<? extends INotificationCustomViewFactory> customViewFactoryClass = n.getCustomViewFactoryClass();
                if (customViewFactoryClass != null){
                    INotificationCustomViewFactory customViewFactory = customViewFactoryClass.getConstructor().newInstance();
                    b.setContent(customViewFactory.create(context, n));
                    isCustomView = true;
                }
            } catch (Exception e) {
                LLCustomDebug.logDebug(TAG, "Failed to get custom view factory class. " + e.getLocalizedMessage());
            }

            if (!isCustomView) {
                // Extras, set above for both layouts, carry the key that isNotificationActive reads
                // back.
                b.setContentTitle(n.getTitle())
                 .setContentText(n.getText())
                 .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }

            /*
             * Set icon for notification
             * Get resource id by string name in android
             */
            int iconId = context.getResources().getIdentifier(n.getNotificationIconName(),
                    DEFAULT_ICON_RES_TYPE, context.getPackageName());
            /*
             * If resources not found in resources, show debug message
             */
            if (iconId != 0) {
                // getIdentifier returns 0 when no drawable has that name, and in that case nothing
                // is posted.
                b.setSmallIcon(iconId);
                Notification localNotification = b.build();
                // Posting again with the same id replaces the notification that is already shown.
                nm.notify(n.getId(), localNotification);
            } else {
                LLCustomDebug.logDebug(TAG, String.format("Failed show notification with id %s. Icon not found in resource path: /%s/%s", String.valueOf(n.getId()), DEFAULT_ICON_RES_TYPE, n.getNotificationIconName()));
            }
        }
    }

    /**
     * Needs a current activity; creating a channel whose id already exists does not add a second
     * channel.
     */
    private void init() {
        Activity activity = getCurrentActivity();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LLCustomDebug.logDebug(TAG, "Create notifications channel " + DEFAULT_CHANNEL_NAME);
            NotificationManager manager = (NotificationManager)
                    activity.getSystemService(Context.NOTIFICATION_SERVICE);

            if (manager != null) {
                NotificationChannel channel = new NotificationChannel(DEFAULT_CHANNEL_ID, DEFAULT_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                manager.createNotificationChannel(channel);
            }
        }
    }

    private void scheduleLocalNotification(final String key, final String externalId, final String notificationIconName,
                                           final String viewIconName, final String viewBackgroundTextureName,
                                           final String title, final int titleHexColor,
                                           final String text, final int textHexColor,
                                           final String strDate, final int daysRepeat,
                                           final Class<? extends INotificationCustomViewFactory> customViewFactoryClass
    ) {
        
        Date fireDate;

        try {
            // The parser is lenient by default, so out-of-range fields roll over; for example,
            // month 13 becomes January of the next year instead of raising ParseException.
            SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
            fireDate = df.parse(strDate);
        } catch (ParseException e) {
            LLCustomDebug.logDebug(TAG, "Invalid date: " + strDate + ". Expected format: " + DATE_FORMAT);
            return;
        }
        
        LLCustomDebug.logDebug(TAG, "Set local notification for " + strDate + ", with key - " + key + ", and id - " + externalId + ". Days repeat - " + daysRepeat);

        // Captured once, so a job that runs later in the background still uses the activity that
        // was current at scheduling time.
        final Activity activity = getCurrentActivity();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Date date = fireDate;

                // Starts from the ids already saved under this key, so scheduling again with the
                // same key adds to the stored set instead of replacing it. The copy is edited, not
                // the set that was read.
                Set<String> notifications = new HashSet<>(LLCustomPreferences.getStringSet(activity, getPreferencesPrefix() + key, new HashSet<String>()));
                for (int i = 0; i < daysRepeat; i++){
                    LLLocalNotification n = new LLLocalNotification(key, externalId, notificationIconName, viewIconName, viewBackgroundTextureName, title, titleHexColor, text, textHexColor, date, activity.getPackageName());
                    // An explicit factory class wins. Otherwise the background factory is used
                    // when either the view icon name or the background texture name is non-empty;
                    // for example, an empty icon name with texture "x" still selects it. If both
                    // are null or empty, the plain layout is used.
                    if (customViewFactoryClass != null){
                        n.setCustomViewFactoryClass(customViewFactoryClass);
                    }else {
                        if (viewIconName == null || viewIconName.contentEquals("")) {
                            if (viewBackgroundTextureName != null && !viewBackgroundTextureName.contentEquals("")) {
                                n.setCustomViewFactoryClass(NotificationCustomBackgroundViewFactory.class);
                            }
                        } else {
                            n.setCustomViewFactoryClass(NotificationCustomBackgroundViewFactory.class);
                        }
                    }
                    setLocalNotification(n, date);
                    // Stored as text; cancelLocalNotifications converts it back to the alarm's
                    // request code with Integer.valueOf.
                    notifications.add(String.valueOf(n.getId()));

                    // Adds a fixed 86,400,000 ms (24 hours), which fits in an int, rather than a
                    // calendar day. Three repeats from a start time fire at +0 h, +24 h and +48 h.
                    date = new Date(date.getTime() + 1000 * 60 * 60 * 24);
                }
                // Written once, after every alarm in the loop is set.
                LLCustomPreferences.putStringSet(activity, getPreferencesPrefix() + key, notifications);
            }
        };

        // Fewer than 5 repeats are scheduled on the calling thread and 5 or more on a background
        // thread, one call after another. Zero or negative repeats schedule nothing and save the
        // ids unchanged.
        if (daysRepeat < MAX_COUNT_DAYS_REPEAT_WITHOUT_ASYNC){
            // Runs synchronously, so the ids are saved before this method returns.
            runnable.run();
        }else {
            // Replaces the previous future; cancel waits only on this latest one.
            lastScheduling = scheduler.submit(runnable);
        }
    }

    /**
     * Cancels every alarm whose id is stored under the key, then forgets the key.
     */
    private void cancelLocalNotifications(String key) {
        Activity activity = getCurrentActivity();
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // PendingIntent matching ignores extras, so this bare intent, with the same component and
        // request code, matches the one used when the alarm was set.
        Intent intent = new Intent(getCurrentActivity(), LLNotificationManager.class);

        // Waits for repeats still being scheduled in the background, so their ids are saved before
        // they are read here.
        try {
            // On the single-thread executor, waiting for the latest job also covers every earlier
            // one.
            if (lastScheduling != null) lastScheduling.get();
        } catch (Exception e) {
            LLCustomDebug.logDebug(TAG, "Background scheduling failed. " + e.getLocalizedMessage());
        }
        Set<String> stringSet = LLCustomPreferences.getStringSet(activity, getPreferencesPrefix() + key, new HashSet<String>());
        for (String notification: stringSet) {
            PendingIntent sender;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                // The request code is the stored id, the same value setLocalNotification passed
                // when it created the alarm.
                sender = PendingIntent.getBroadcast(activity, Integer.valueOf(notification), intent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                sender = PendingIntent.getBroadcast(activity, Integer.valueOf(notification), intent, 0);
            }
            am.cancel(sender);
        }

        // Removing the entry means the next scheduling with this key starts from an empty id set.
        LLCustomPreferences.remove(activity, getPreferencesPrefix() + key);

        LLCustomDebug.logDebug(TAG, "Local notifications with 'key' has been canceled. Key: " + key);
    }

    /**
     * TEST is a false constant, so this returns LLActivity's current instance.
     */
    private Activity getCurrentActivity() {
        if (!TEST) {
            return LLActivity.getSelfInstance();
        } else {
            if (activity != null) {
                return activity;
            } else {
                return null;
            }
        }
    }

    /**
     * Each id gets its own PendingIntent through its request code, so alarms for different days
     * coexist. Setting an alarm with a PendingIntent that matches an existing one replaces that
     * earlier alarm.
     */
    private void setLocalNotification(LLLocalNotification n, Date fireDate) {
        Activity activity = getCurrentActivity();
        Intent localNotificationIntent = new Intent(activity, LLNotificationManager.class);
        Bundle bundle = n.convertToBundle();
        localNotificationIntent.putExtras(bundle);
        PendingIntent contentIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            // FLAG_IMMUTABLE is required on Android 12 and later; earlier versions pass no flags.
            contentIntent = PendingIntent.getBroadcast(activity, n.getId(), localNotificationIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = PendingIntent.getBroadcast(activity, n.getId(), localNotificationIntent, 0);
        }
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From KitKat onward, plain set may be delayed by batching, so setExact is used.
            // RTC_WAKEUP uses wall-clock time and wakes the device.
            am.setExact(AlarmManager.RTC_WAKEUP, fireDate.getTime(), contentIntent);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, fireDate.getTime(), contentIntent);
        }
        LLCustomDebug.logDebug(TAG, String.format("Notification has been setted with id - %s (%s) and date - %s", n.getExternalId(), String.valueOf(n.getId()), fireDate));
    }

    /*
     * Return true if app show on a display
     * Return false if app not show. In background or just close
     */
    private boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        String packageName = context.getPackageName();
        boolean retVal = false;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // Only a process whose name equals the package name counts, which is the app's default
            // process. The loop does not stop early, but the result is the same.
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ) {
                if (appProcess.processName.equals(packageName)) {
                    LLCustomDebug.logDebug(TAG, "App on foreground. Notifications disabled");
                    retVal = true;
                }
            }
        }
        return retVal;
    }

    /**
     * getActiveNotifications exists only from Android 6 onward; on older versions this returns
     * false, so duplicates are not detected there.
     */
    private boolean isNotificationActive(NotificationManager nm, String key){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            StatusBarNotification[] allActiveNotifications = nm.getActiveNotifications();
            for (StatusBarNotification activeNote: allActiveNotifications) {
                // Works because onReceive copies the scheduling bundle into each posted
                // notification's extras.
                LLLocalNotification n = LLLocalNotification.create(activeNote.getNotification().extras);
                if (key.equals(n.getKey())){
                    LLCustomDebug.logDebug(TAG, "Notification with key " + key + " was active");
                    return true;
                }
            }
        }
        return false;
    }

    /* Exported methods
     */
    public static void LLNotificationInit() {
        // Call this before posting on Android 8 and later so that the default channel exists.
        getInstance().init();
    }

    public static void LLNotificationScheduleLocalNotification(final String key, final String externalId, final String notificationIconName,
                                                               final String viewIconName, final String viewBackgroundTextureName,
                                                               final String title, final int titleHexColor,
                                                               final String text, final int textHexColor,
                                                               final String strDate, final int daysRepeat,
                                                               String strCustomViewFactoryClass
    ) {
        // считываем класс по имени
        Class<? extends INotificationCustomViewFactory> customViewFactoryClass = null;
        try {
            // A null name throws inside Class.forName, and a class that does not implement the
            // interface fails asSubclass. Either way the factory stays null and the plain or
            // background layout is chosen later.
            customViewFactoryClass = Class.forName(strCustomViewFactoryClass).asSubclass(INotificationCustomViewFactory.class);
        } catch (Exception e) {
            LLCustomDebug.logDebug(TAG, "Error while creating custom view factory. " + e.getLocalizedMessage());
        } finally {
            // Runs in finally, so scheduling goes ahead even when the class lookup fails.
            LLNotificationManager.getInstance()
                    .scheduleLocalNotification(key, externalId, notificationIconName,
                                               viewIconName, viewBackgroundTextureName,
                                               title, titleHexColor,
                                               text, textHexColor,
                                               strDate, daysRepeat,
                                               customViewFactoryClass);
        }
    }

    public static void LLNotificationCancelAllLocalNotificationWithKey(String key) {
        // Waits for pending background scheduling before cancelling, so this call can block the
        // caller until that work finishes.
        getInstance().cancelLocalNotifications(key);
    }
}
