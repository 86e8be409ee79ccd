/*
 * Reads the device's ANDROID_ID from secure settings, falling back to the fixed text "unknown".
 */
package com.brirevel.utils;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

public final class PhoneStateUtils {
    private PhoneStateUtils() {
    }

    /**
     * The device's ANDROID_ID, or "unknown" where the system gives none.
     */
    public static String getDeviceID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // TextUtils.isEmpty covers both a null and an empty id.
        return TextUtils.isEmpty(id) ? "unknown" : id;
    }
}
