/*
 * Reads and writes string values in the app's default SharedPreferences. saveToPrefs uses commit,
 * so the value is on disk before it returns, and getFromPrefs returns defaultValue for an absent
 * key.
 */
package com.velrorel.dandr.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefUtils {

    public static void saveToPrefs(Context context, String key, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString(key, value).commit();
    }

    public static String getFromPrefs(Context context, String key, String defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(key, defaultValue);
    }
}
