/*
 * Holds an immutable set of HTTP settings built through the nested Builder. Each setter stores one
 * value and returns the same builder, so calls can be chained before a single build(). The fields
 * are package-private and final, so other classes in the net package read them directly and cannot
 * change them. Any value never set keeps its Java default: a null base URL, zero for every timeout
 * and false for every flag.
 */
package net;

/**
 * Retrofit's base URL and OkHttp's timeouts (milliseconds) for HttpClient.
 */
public class HttpConfig {
    final String baseUrl;
    final int connectTimeout;
    final int readTimeout;
    final int writeTimeout;
    final int keepAliveTimeout;
    final boolean logEnabled;
    final boolean debugEnabled;
    final boolean sslEnabled;

    /**
     * Copies every value at construction, so changing the builder afterwards leaves an already
     * built config unchanged.
     */
    private HttpConfig(Builder builder) {
        baseUrl = builder.baseUrl;
        connectTimeout = builder.connectTimeout;
        readTimeout = builder.readTimeout;
        writeTimeout = builder.writeTimeout;
        keepAliveTimeout = builder.keepAliveTimeout;
        logEnabled = builder.logEnabled;
        debugEnabled = builder.debugEnabled;
        sslEnabled = builder.sslEnabled;
    }

    public static class Builder {
        private String baseUrl;
        private int connectTimeout;
        private int readTimeout;
        private int writeTimeout;
        private int keepAliveTimeout;
        private boolean logEnabled;
        private boolean debugEnabled;
        private boolean sslEnabled;

        public Builder setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder setReadTimeout(int readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        public Builder setWriteTimeout(int writeTimeout) {
            this.writeTimeout = writeTimeout;
            return this;
        }

        public Builder setKeepAliveTimeout(int keepAliveTimeout) {
            this.keepAliveTimeout = keepAliveTimeout;
            return this;
        }

        public Builder setLogEnabled(boolean logEnabled) {
            this.logEnabled = logEnabled;
            return this;
        }

        public Builder setDebugEnabled(boolean debugEnabled) {
            this.debugEnabled = debugEnabled;
            return this;
        }

        public Builder setSslEnabled(boolean sslEnabled) {
            this.sslEnabled = sslEnabled;
            return this;
        }

        /**
         * Does not reset the builder, so repeated calls each take a snapshot of whatever values
         * are set at that moment.
         */
        public HttpConfig build() {
            return new HttpConfig(this);
        }
    }
}
