package com.beldavel.LLNotificationManager.customview;

import android.content.Context;
import android.widget.RemoteViews;

import com.beldavel.LLNotificationManager.LLLocalNotification;

/**
 * Builds the custom view of a notification. Implementations need a public no-argument constructor.
 */
public interface INotificationCustomViewFactory {

    RemoteViews create(Context context, LLLocalNotification notification);
}
