/*
 * Reads one string from the default shared preferences and returns defaultValue when the key is
 * absent.
 */
package com.telneto.web.utils;

import android.content.Context;

import com.telneto.web.preferences.SaveSharedPreferences;

public class TPreferencesUtils {
    public static String ReadPreferencesStringKey(Context context, String key, String defaultValue) {
        return SaveSharedPreferences.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }
}
