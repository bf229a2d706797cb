/*
 * Keeps key-value settings in one private preferences file: put chooses the typed setter from the
 * value's runtime class, and get chooses the typed getter from the default's class, so a key must
 * be read with a default of the type it was written with.
 */
package com.veltalia.online.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's SharedPreferences: values are stored by their type and read back by the type of the
 * default (the keys are those of config/AppConstants).
 */
public final class PreferenceUtils {

    private static final String FILE_NAME = "share_data";

    private PreferenceUtils() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            // Any other type is saved as its text, so a Long 5L is read back only as the String
            // "5", and a null value as "null".
            editor.putString(key, String.valueOf(value));
        }
        // apply updates the in-memory copy at once and writes the file in the background, so a get
        // right after sees the new value.
        editor.apply();
    }

    /**
     * The stored value, or defaultObject when the key is absent.
     */
    public static Object get(Context context, String key, Object defaultObject) {
        SharedPreferences sp = prefs(context);
        if (defaultObject instanceof String) {
            return sp.getString(key, (String) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        }
        return defaultObject;
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }

    public static void clear(Context context) {
        prefs(context).edit().clear().apply();
    }
}
