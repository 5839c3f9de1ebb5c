package com.pelrivo.breakingpush.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.Set;

/**
 * Key/value store of the library in the application's SharedPreferences.
 */
public class PreferencesHelper {

    private static final String PREFERENCES_NAME = "breakingpush";

    private final SharedPreferences preferences;

    private PreferencesHelper(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static PreferencesHelper with(Context context) {
        return new PreferencesHelper(context);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    /**
     * Returns null when the key is absent.
     */
    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /**
     * Returns an empty set when the key is absent. The returned set must not be modified.
     */
    public Set<String> getStringSet(String key) {
        return preferences.getStringSet(key, Collections.<String>emptySet());
    }

    public void putStringSet(String key, Set<String> values) {
        preferences.edit().putStringSet(key, values).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
