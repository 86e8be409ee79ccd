/*
 * Write-only holder that Gson turns into the JSON object "m" with keys user, uuid and extra.
 */
package com.cyravan.mlkitscanner.model;

/**
 * The "m" part of a token's data: user, the client it is for and the encrypted extra info.
 */
public class ExtraMessage {
    private String user;
    private String uuid;
    private String extra;

    public void setUser(String user) {
        this.user = user;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
