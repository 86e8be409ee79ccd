/*
 * Builds the app authentication request: the header carries the version, the opcode and an empty
 * session ID, and the body adds type dt fixed at 1, app ID a, token tk and device ID d.
 */
package com.brirevel.mck.comm.request;

import com.google.gson.annotations.SerializedName;

public final class AuthAppRequest extends BaseRequest {
    /*鉴权类型，初始固定为1*/
    @SerializedName("dt")
    private int mType = 1;
    /*应用ID和tocken*/
    @SerializedName("a")
    private String mAppId;

    @SerializedName("tk")
    private String mToken;
    /*所在设备ID*/
    @SerializedName("d")
    private String mDeviceID;

    public AuthAppRequest(int version, int opCode, String appId, String cheakInfo, String deviceID) {
        super(version, opCode, "");
        mAppId = appId;
        mToken = cheakInfo;
        mDeviceID = deviceID;
        mType = 1;
    }
}
