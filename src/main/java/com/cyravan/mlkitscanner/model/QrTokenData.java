/*
 * Write-only holder that Gson serialises as the signed token data, with keys svr, ts and m nesting
 * an ExtraMessage.
 */
package com.cyravan.mlkitscanner.model;

/**
 * The signed data of a login token: client (svr), time (ts) and message (m).
 */
public class QrTokenData {
    private String svr;
    private long ts;
    private ExtraMessage m;

    public void setSvr(String svr) {
        this.svr = svr;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public void setM(ExtraMessage m) {
        this.m = m;
    }
}
