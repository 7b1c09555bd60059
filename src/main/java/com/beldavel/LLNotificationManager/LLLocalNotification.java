/*
 * Carries one scheduled notification's fields and copies them to and from a Bundle under fixed
 * string keys. convertToBundle writes what create reads back, so a notification survives the trip
 * through an alarm's intent and a posted notification's extras. The optional view factory travels
 * only as its class name and is reloaded by name in create. getId derives one int from the key and
 * the trigger time; it serves as both the alarm's request code and the notification's id.
 */
package com.beldavel.LLNotificationManager;

import android.os.Bundle;

import com.beldavel.LLNotificationManager.customview.INotificationCustomViewFactory;

import java.util.Date;

/**
 * The data of one scheduled notification. It travels in the alarm's intent as a Bundle and comes
 * back in the posted notification's extras.
 */
public class LLLocalNotification {

    /**
     * The Bundle keys shared by convertToBundle and create. If a name changes on one side only,
     * that field reads back empty: null for a string, 0 for a colour.
     */
    private static final String KEY = "key";
    private static final String EXTERNAL_ID = "externalId";
    private static final String NOTIFICATION_ICON_NAME = "notificationIconName";
    private static final String VIEW_ICON_NAME = "viewIconName";
    private static final String VIEW_BACKGROUND_TEXTURE_NAME = "viewBackgroundTextureName";
    private static final String TITLE = "title";
    private static final String TITLE_HEX_COLOR = "titleHexColor";
    private static final String TEXT = "text";
    private static final String TEXT_HEX_COLOR = "textHexColor";
    private static final String DATE = "date";
    private static final String APP_BUNDLE_ID = "appBundleId";
    private static final String CUSTOM_VIEW_FACTORY_CLASS = "customViewFactoryClass";

    private final String key;
    private final String externalId;
    private final String notificationIconName;
    private final String viewIconName;
    private final String viewBackgroundTextureName;
    private final String title;
    /**
     * A colour int as RemoteViews.setTextColor takes it. The tests pass values such as
     * 0xFF000000.toInt() and read them back from TextView.getCurrentTextColor.
     */
    private final int titleHexColor;
    private final String text;
    private final int textHexColor;
    /**
     * getId and convertToBundle both call date.getTime(), so this must not be null.
     */
    private final Date date;
    private final String appBundleId;
    /**
     * Not final, because create sets it after construction once the class has loaded. Null means
     * no custom view factory.
     */
    private Class<? extends INotificationCustomViewFactory> customViewFactoryClass;

    public LLLocalNotification(String key, String externalId, String notificationIconName,
                               String viewIconName, String viewBackgroundTextureName,
                               String title, int titleHexColor,
                               String text, int textHexColor,
                               Date date, String appBundleId) {
        this.key = key;
        this.externalId = externalId;
        this.notificationIconName = notificationIconName;
        this.viewIconName = viewIconName;
        this.viewBackgroundTextureName = viewBackgroundTextureName;
        this.title = title;
        this.titleHexColor = titleHexColor;
        this.text = text;
        this.textHexColor = textHexColor;
        this.date = date;
        this.appBundleId = appBundleId;
    }

    /*
     * Reads a notification back from a Bundle. Fields that the bundle lacks stay null (or 0), and a
     * factory class that cannot be loaded is left out.
     */
    public static LLLocalNotification create(Bundle bundle) {
        // Bundle.getLong returns 0 for a missing date, so a bundle without one gives a Date at
        // time 0 rather than null.
        LLLocalNotification n = new LLLocalNotification(bundle.getString(KEY), bundle.getString(EXTERNAL_ID),
                bundle.getString(NOTIFICATION_ICON_NAME), bundle.getString(VIEW_ICON_NAME),
                bundle.getString(VIEW_BACKGROUND_TEXTURE_NAME),
                bundle.getString(TITLE), bundle.getInt(TITLE_HEX_COLOR),
                bundle.getString(TEXT), bundle.getInt(TEXT_HEX_COLOR),
                new Date(bundle.getLong(DATE)), bundle.getString(APP_BUNDLE_ID));
        try {
            // Class.forName throws on a null or unknown name, and asSubclass throws
            // ClassCastException for a class that does not implement the interface. This checks
            // the type only: the interface itself passes here, and a later step fails when it
            // tries to build an instance.
            n.setCustomViewFactoryClass(Class.forName(bundle.getString(CUSTOM_VIEW_FACTORY_CLASS)).asSubclass(INotificationCustomViewFactory.class));
        } catch (Exception e) {
            // No factory name, or one that cannot be loaded: the plain layout is shown.
        }
        return n;
    }

    public Bundle convertToBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(KEY, key);
        bundle.putString(EXTERNAL_ID, externalId);
        bundle.putString(NOTIFICATION_ICON_NAME, notificationIconName);
        bundle.putString(VIEW_ICON_NAME, viewIconName);
        bundle.putString(VIEW_BACKGROUND_TEXTURE_NAME, viewBackgroundTextureName);
        bundle.putString(TITLE, title);
        bundle.putInt(TITLE_HEX_COLOR, titleHexColor);
        bundle.putString(TEXT, text);
        bundle.putInt(TEXT_HEX_COLOR, textHexColor);
        // The date is stored as milliseconds since the epoch, which is what create turns back into
        // a Date.
        bundle.putLong(DATE, date.getTime());
        bundle.putString(APP_BUNDLE_ID, appBundleId);
        // The key is written only when a factory is set. Otherwise create gets a null name, and
        // that exception is caught.
        if (customViewFactoryClass != null) {
            bundle.putString(CUSTOM_VIEW_FACTORY_CLASS, customViewFactoryClass.getName());
        }
        return bundle;
    }

    /*
     * The alarm's request code and the notification's id: the same for one key at one time, so a
     * schedule made again replaces its alarm, and different for each daily repeat.
     */
    public int getId() {
        // The string joins the key and the trigger time in milliseconds, then takes
        // String.hashCode. A three-day "daily" schedule gives three strings that differ only in
        // the millis, so three ids; the tests compare them with the saved id set.
        return (key + "@" + date.getTime()).hashCode();
    }

    public String getKey() {
        return key;
    }

    public String getExternalId() {
        return externalId;
    }

    public String getNotificationIconName() {
        return notificationIconName;
    }

    public String getViewIconName() {
        return viewIconName;
    }

    public String getViewBackgroundTextureName() {
        return viewBackgroundTextureName;
    }

    public String getTitle() {
        return title;
    }

    public int getTitleHexColor() {
        return titleHexColor;
    }

    public String getText() {
        return text;
    }

    public int getTextHexColor() {
        return textHexColor;
    }

    public String getAppBundleId() {
        return appBundleId;
    }

    /**
     * Null when no factory was set or none could be loaded in create.
     */
    public Class<? extends INotificationCustomViewFactory> getCustomViewFactoryClass() {
        return customViewFactoryClass;
    }

    public void setCustomViewFactoryClass(Class<? extends INotificationCustomViewFactory> customViewFactoryClass) {
        this.customViewFactoryClass = customViewFactoryClass;
    }
}
