/*
 * Static helpers that read or write one value in the app's default SharedPreferences. Getters
 * return null or the caller's default when no preferences object is returned or the key is
 * missing. Setters use commit, which writes synchronously and reports success, so they block the
 * calling thread. Reading a key stored under a different type throws ClassCastException from
 * SharedPreferences.
 */
package com.drarilix;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;

public final class SharedPrefsUtils {
    private SharedPrefsUtils() {
        //no instance
    }

    /*
     * Get String  value for given key
     */
    @Nullable
    public static String getStringPreference(final Context context, final String key) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        if (settings != null) {
            // Returns null for a missing key, which is why callers such as getVisitorId test with
            // TextUtils.isEmpty.
            return settings.getString(key, null);
        }
        return null;
    }

    /*
     * Set String  value for given key
     */
    public static boolean setStringPreference(final Context context, final String key, final String value) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        // Only this setter rejects a null or empty key, returning false without writing.
        if ((settings == null) || (TextUtils.isEmpty(key))) {
            return false;
        }
        final SharedPreferences.Editor editor = settings.edit();
        // A null value removes the key instead of storing anything.
        editor.putString(key, value);
        // commit returns false when the write to storage fails; the in-memory value is already
        // updated.
        return editor.commit();
    }

    /*
     * Get Float  value for given key and default value
     */
    public static float getFloatPreference(final Context context, final String key, final float defValue) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        if (settings != null) {
            // The default also applies when the key is absent from the file.
            return settings.getFloat(key, defValue);
        }
        return defValue;
    }

    /*
     * Set Float  value for given key
     */
    public static boolean setFloatPreference(final Context context, final String key, final float value) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        if (settings == null) {
            return false;
        }
        final SharedPreferences.Editor editor = settings.edit();
        // Unlike setStringPreference, an empty key is written as-is.
        editor.putFloat(key, value);
        return editor.commit();
    }

    /*
     * Get Long  value for given key and default value
     */
    public static long getLongPreference(final Context context, final String key, final long defValue) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        if (settings != null) {
            // Reading a value stored as an int here throws ClassCastException rather than widening
            // it.
            return settings.getLong(key, defValue);
        }
        return defValue;

    }

    /*
     * Set Long  value for given key
     */
    public static boolean setLongPreference(final Context context, final String key, final long value) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        if (settings == null) {
            return false;
        }
        final SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, value);
        return editor.commit();
    }

    /*
     * Get Integer value for given key and default value
     */
    public static int getIntegerPreference(final Context context, final String key, final int defValue) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        if (settings != null) {
            // Reading a value stored as a long here throws ClassCastException rather than
            // narrowing it.
            return settings.getInt(key, defValue);
        }
        return defValue;
    }

    /*
     * Set Integer value for given key
     */
    public static boolean setIntegerPreference(final Context context, final String key, final int value) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        if (settings == null) {
            return false;
        }
        final SharedPreferences.Editor editor = settings.edit();
        // Stored as an int, so getLongPreference on the same key throws.
        editor.putInt(key, value);
        return editor.commit();
    }
    /*
     * Get Boolean  value for given key and default value
     */
    public static boolean getBooleanPreference(final Context context, final String key, final boolean defValue) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        if (settings != null) {
            // The default also applies when the key is absent.
            return settings.getBoolean(key, defValue);
        }
        return defValue;

    }

    /*
     * Set Boolean  value for given key
     */
    public static boolean setBooleanPreference(final Context context, final String key, final boolean value) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        if (settings == null) {
            return false;
        }
        final SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        // Returns true only when the synchronous write succeeded.
        return editor.commit();
    }
}
