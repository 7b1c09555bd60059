/*
 * Fills the notification_custom_background layout from one notification. The background and icon
 * image views get drawables looked up by name through setImage, and the title and text views get
 * their strings and colours. A name that is null, empty, or matches no drawable leaves that image
 * view as the layout defines it.
 */
package com.beldavel.LLNotificationManager.customview;

import android.content.Context;
import android.widget.RemoteViews;

import com.alrero.tanks.R;
import com.beldavel.LLNotificationManager.LLLocalNotification;
import com.beldavel.LLNotificationManager.LLNotificationManager;

/**
 * A notification view with a background texture, an icon, and the title and text in their colours.
 * The texture and the icon are drawables of the app, looked up by name.
 */
public class NotificationCustomBackgroundViewFactory implements INotificationCustomViewFactory {

    @Override
    public RemoteViews create(Context context, LLLocalNotification notification) {
        // RemoteViews is built from the package name and a layout id, because the view is inflated
        // outside this app's process when the notification is shown.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notification_custom_background);
        setImage(context, views, R.id.notification_background, notification.getViewBackgroundTextureName());
        setImage(context, views, R.id.notification_icon, notification.getViewIconName());
        views.setTextViewText(R.id.notification_title, notification.getTitle());
        views.setTextColor(R.id.notification_title, notification.getTitleHexColor());
        views.setTextViewText(R.id.notification_text, notification.getText());
        views.setTextColor(R.id.notification_text, notification.getTextHexColor());
        return views;
    }

    /**
     * getIdentifier returns 0 when no resource of that name and type exists in the package. The 0
     * check skips that case instead of setting an invalid resource.
     */
    private static void setImage(Context context, RemoteViews views, int viewId, String drawableName) {
        if (drawableName == null || drawableName.isEmpty()) {
            return;
        }
        // With the test's name "app_icon", this resolves to R.drawable.app_icon.
        int drawableId = context.getResources().getIdentifier(drawableName,
                LLNotificationManager.DEFAULT_ICON_RES_TYPE, context.getPackageName());
        if (drawableId != 0) {
            views.setImageViewResource(viewId, drawableId);
        }
    }
}
