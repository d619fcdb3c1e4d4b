package com.rallenia.bemixapp.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The wallet values of EarningActivity and PaytmActivity. The application creates the one
 * instance; getPref hands back the stored String or Integer as it was put.
 */
public class SharedPrfrnce {

    private static SharedPrfrnce prefsHelper;
    private SharedPreferences preferences;

    public SharedPrfrnce(Context context) {
        preferences = context.getSharedPreferences("RalleNiaPrefs", Context.MODE_PRIVATE);
        prefsHelper = this;
    }

    public static SharedPrfrnce getPrefsHelper() {
        return prefsHelper;
    }

    public void setData(String key, Object value) {
        if (value instanceof Integer) {
            preferences.edit().putInt(key, (Integer) value).apply();
        } else {
            preferences.edit().putString(key, (String) value).apply();
        }
    }

    public Object getPref(String key) {
        return preferences.getAll().get(key);
    }

    public Object getPref(String key, Object defValue) {
        Object value = getPref(key);
        return value != null ? value : defValue;
    }
}
