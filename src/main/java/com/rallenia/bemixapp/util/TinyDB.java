/*
 * Thin wrappers over the default SharedPreferences, with one getter and setter per type and string
 * lists stored as JSON text.
 */
package com.rallenia.bemixapp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * The app's default SharedPreferences. A missing key reads as "", 0, false or an empty list, never
 * null.
 */
public class TinyDB {

    private SharedPreferences preferences;

    public TinyDB(Context appContext) {
        // The application context keeps the instance from holding an activity.
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext.getApplicationContext());
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        // apply saves in the background, but a read right after already sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * The list is kept as one JSON array string, in order.
     */
    public ArrayList<String> getListString(String key) {
        ArrayList<String> list = new ArrayList<>();
        String json = preferences.getString(key, "");
        // A missing key reads as "" and gives the empty list without parsing.
        if (!json.equals("")) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.getString(i));
                }
            } catch (JSONException e) {
                // A parse failure is logged and returns what was added before it, which is an
                // empty list if the text is not an array at all.
                e.printStackTrace();
            }
        }
        return list;
    }

    public void putListString(String key, ArrayList<String> stringList) {
        preferences.edit().putString(key, new JSONArray(stringList).toString()).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    public void clear() {
        // Removes every key in the default preferences, including ones other code stored there.
        preferences.edit().clear().apply();
    }
}
