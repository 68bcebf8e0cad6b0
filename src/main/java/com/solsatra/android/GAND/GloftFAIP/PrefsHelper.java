/*
 * Static wrapper over private SharedPreferences files. setContext must be called before any put or
 * get, since both read the stored context.
 */
package com.solsatra.android.GAND.GloftFAIP;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {

    private static Context appContext = null;

    public static void setContext(Context context) {
        appContext = context;
    }

    public static void putPreference(String key, Object value, String prefsName) {
        SharedPreferences prefs = getContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Only String, Integer, Boolean and Long values are written; any other type is dropped,
        // but the commit still runs.
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        }

        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    public static Context getContext() {
       return appContext;
    }

    public static String getPreference(String key, String prefsName) {
        SharedPreferences prefs = getContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // Returns "" when the key is absent.
        return prefs.getString(key, "");
    }
}
