/*
 * Read-only holder that Gson fills from a QR code's JSON keys id and clientid.
 */
package com.cyravan.mlkitscanner.model;

/**
 * The content of a login QR code: the token's id on the login server and the client it is for.
 */
public class ScanResultModel {
    private String id;
    private String clientid;

    public String getId() {
        return id;
    }

    public String getClientid() {
        return clientid;
    }
}
