/*
 * Process-wide singleton over one private SharedPreferences file that stores strings; init must be
 * called with a Context before put.
 */
package com.brirevel.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The phone shield's SharedPreferences ("signKeyID", "sessionID").
 */
public final class SPUtil {
    private static final String FILE_NAME = "mck_sp";
    private static final SPUtil INSTANCE = new SPUtil();
    private SharedPreferences mPreferences;

    private SPUtil() {
    }

    public static SPUtil getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // Uses the application context so the singleton holds no reference to an Activity.
        mPreferences = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public void put(String key, String value) {
        // apply writes to disk in the background, while the new value is readable at once.
        mPreferences.edit().putString(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        // Before init, every read returns the given default.
        return mPreferences == null ? defaultValue : mPreferences.getString(key, defaultValue);
    }
}
