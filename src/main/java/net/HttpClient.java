/*
 * Singleton holding one Retrofit built by init; create must come after init. When logging is
 * enabled, each request's method and URL go to ScanLogger before it is sent.
 */
package net;

import logger.ScanLogger;

import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

/**
 * The SDK's Retrofit over OkHttp, set up from an HttpConfig by init. Calls that pass a full URL
 * (@Url) go to that URL, not to the base URL.
 */
public final class HttpClient {
    private static final HttpClient INSTANCE = new HttpClient();
    private Retrofit mRetrofit;

    private HttpClient() {
    }

    public static HttpClient getInstance() {
        return INSTANCE;
    }

    public void init(HttpConfig config) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(config.connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(config.readTimeout, TimeUnit.MILLISECONDS)
                .writeTimeout(config.writeTimeout, TimeUnit.MILLISECONDS)
                .connectionPool(new ConnectionPool(5, config.keepAliveTimeout, TimeUnit.MILLISECONDS));
        if (config.logEnabled) {
            builder.addInterceptor(chain -> {
                // Logged before proceeding, so requests that later fail still appear in the log.
                ScanLogger.log("http " + chain.request().method() + " " + chain.request().url());
                return chain.proceed(chain.request());
            });
        }
        mRetrofit = new Retrofit.Builder()
                .baseUrl(config.baseUrl)
                .client(builder.build())
                .build();
    }

    public <T> T create(Class<T> service) {
        // Services created before a later init keep the Retrofit they were made from.
        return mRetrofit.create(service);
    }
}
