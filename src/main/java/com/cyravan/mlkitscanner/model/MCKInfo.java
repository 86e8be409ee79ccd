/*
 * Read-only holder, filled by Gson through its field names, of the key server's IP, port, app ID
 * and secret.
 */
package com.cyravan.mlkitscanner.model;

/**
 * The phone shield's key server as the page or app gives it: address, port and app credentials.
 */
public class MCKInfo {
    private String ip;
    private int port;
    private String appID;
    private String appSecret;

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getAppID() {
        return appID;
    }

    public String getAppSecret() {
        return appSecret;
    }
}
