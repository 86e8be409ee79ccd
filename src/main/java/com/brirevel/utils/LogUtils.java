/*
 * Static logcat helpers that build the message by concatenating every part and pass along the
 * first Throwable among them, if any.
 */
package com.brirevel.utils;

import android.util.Log;

/**
 * Logcat output whose message is the concatenation of the given parts. A Throwable part is also
 * printed with its stack trace.
 */
public final class LogUtils {
    private LogUtils() {
    }

    public static void i(String tag, Object... parts) {
        Log.i(tag, join(parts), throwableOf(parts));
    }

    public static void e(String tag, Object... parts) {
        Log.e(tag, join(parts), throwableOf(parts));
    }

    private static String join(Object[] parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            // StringBuilder writes "null" for a null part, and a Throwable part also appears here
            // as its toString text.
            sb.append(part);
        }
        return sb.toString();
    }

    private static Throwable throwableOf(Object[] parts) {
        for (Object part : parts) {
            if (part instanceof Throwable) {
                return (Throwable) part;
            }
        }
        // With no Throwable part the log call gets null and prints no stack trace.
        return null;
    }
}
