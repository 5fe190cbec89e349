/*
 * Wraps the default shared preferences for a context. Each put or remove opens a fresh editor and
 * commits it with apply, so every call is a separate write.
 */
package com.minoza.axdroid.library.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's shared preferences, and the small writes that callers make to them.
 */
public class PreferenceUtils {

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferences.Editor getEditor(Context context) {
        return getPreferences(context).edit();
    }

    public static void putString(Context context, String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after the call already sees the new value.
        getEditor(context).putString(key, value).apply();
    }

    public static void putInt(Context context, String key, int value) {
        getEditor(context).putInt(key, value).apply();
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getEditor(context).putBoolean(key, value).apply();
    }

    public static void remove(Context context, String key) {
        getEditor(context).remove(key).apply();
    }
}
