/*
 * Wraps any object as an OkHttp request body typed as UTF-8 JSON, with ExtraInfoSerializer
 * producing the text.
 */
package net;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public final class RequestBodyFactory {
    /**
     * Parsed once and shared by every body this class creates.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private RequestBodyFactory() {
    }

    /**
     * The object as a JSON body.
     */
    public static RequestBody create(Object object) {
        return RequestBody.create(JSON, ExtraInfoSerializer.toJson(object));
    }
}
