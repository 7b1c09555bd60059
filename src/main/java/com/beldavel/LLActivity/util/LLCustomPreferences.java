/*
 * Stores string sets in one private SharedPreferences file, opened from the given context on each
 * call. Writes use apply(), so the in-memory preferences change at once and are saved to disk in
 * the background.
 */
package com.beldavel.LLActivity.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * The app's SharedPreferences, for values that must outlive the process.
 */
public class LLCustomPreferences {

    private static final String PREFERENCES_NAME = "LLCustomPreferences";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns defValue when the key has never been written or has been removed. The tests pass
     * null here, so a missing key reads back as null.
     */
    public static Set<String> getStringSet(Context context, String key, Set<String> defValue) {
        return getPreferences(context).getStringSet(key, defValue);
    }

    public static void putStringSet(Context context, String key, Set<String> values) {
        getPreferences(context).edit().putStringSet(key, values).apply();
    }

    public static void remove(Context context, String key) {
        getPreferences(context).edit().remove(key).apply();
    }
}
