package com.brirevel.mck.comm.request;

import com.google.gson.annotations.SerializedName;

/**
 * Public-key upload (op 38): the key ID and its base64url public key.
 */
public final class UpPubkeyRequest {
    @SerializedName("v")
    private int mV;
    @SerializedName("op")
    private int mOp;
    @SerializedName("sn")
    private String mSn;
    @SerializedName("id")
    private String mId;
    @SerializedName("pub")
    private String mPub;

    public void setV(int v) {
        mV = v;
    }

    public void setOp(int op) {
        mOp = op;
    }

    public void setSn(String sn) {
        mSn = sn;
    }

    public void setId(String id) {
        mId = id;
    }

    public void setPub(String pub) {
        mPub = pub;
    }
}
