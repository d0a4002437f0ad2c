/*
 * Wraps the app's default SharedPreferences and exposes only string reads and an editor.
 */
package com.telneto.web.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SaveSharedPreferences {
    private final SharedPreferences preferences;

    /**
     * Private, so instances come only from getDefaultSharedPreferences.
     */
    private SaveSharedPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static SaveSharedPreferences getDefaultSharedPreferences(Context context) {
        return new SaveSharedPreferences(PreferenceManager.getDefaultSharedPreferences(context));
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    /**
     * Changes made through the returned editor take effect only after apply or commit.
     */
    public SharedPreferences.Editor edit() {
        return preferences.edit();
    }
}
