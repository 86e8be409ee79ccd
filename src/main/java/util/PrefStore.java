/*
 * Holds one process-wide store over a private preferences file. init must run before any put or
 * get, or mPreferences is still null and those calls fail. init uses the application context, and
 * calling it again replaces the handle. putString uses apply, so the disk write finishes in the
 * background while reads see the new value at once.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The scanner SDK's SharedPreferences ("keyId", "mckInfo").
 */
public final class PrefStore {
    private static final String FILE_NAME = "scan_pref";
    private static final PrefStore INSTANCE = new PrefStore();
    private SharedPreferences mPreferences;

    private PrefStore() {
    }

    public static void init(Context context) {
        INSTANCE.mPreferences = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static PrefStore getInstance() {
        return INSTANCE;
    }

    public void putString(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }

    /**
     * The stored value, or "" when there is none.
     */
    public String getString(String key) {
        return mPreferences.getString(key, "");
    }
}
