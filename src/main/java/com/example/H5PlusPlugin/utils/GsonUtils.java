/*
 * Shared default Gson for turning JSON into a given class and objects back into JSON; unlike
 * ExtraInfoSerializer it escapes characters such as < and =.
 */
package com.example.H5PlusPlugin.utils;

import com.google.gson.Gson;

public final class GsonUtils {
    private static final Gson GSON = new Gson();

    private GsonUtils() {
    }

    /**
     * Throws Gson's JsonParseException when the text is not JSON of that type.
     */
    public static <T> T gsonToBean(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    public static String gsonObjectToString(Object object) {
        return GSON.toJson(object);
    }
}
