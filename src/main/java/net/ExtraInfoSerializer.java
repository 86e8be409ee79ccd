/*
 * Gson wrapper for extra-info JSON that keeps characters such as <, > and = literal instead of
 * writing them as Unicode escapes.
 */
package net;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public final class ExtraInfoSerializer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private ExtraInfoSerializer() {
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }
}
