/*
 * Static access to the application's default SharedPreferences, reached through
 * BarkApplication.getInstance so callers need no Context; it can only be used after the
 * Application's onCreate has run. Writes use apply, which updates the in-memory values at once and
 * writes to disk in the background.
 */
package co.torrotor.barkcam.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import co.torrotor.barkcam.BarkApplication;

/**
 * The app's SharedPreferences.
 */
public class BarkPrefs {

    private BarkPrefs() { }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(BarkApplication.getInstance());
    }

    public static long getLong(String key, long defaultValue) {
        return prefs().getLong(key, defaultValue);
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static String getString(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }
}
