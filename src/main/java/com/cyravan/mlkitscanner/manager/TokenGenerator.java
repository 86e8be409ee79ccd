/*
 * Produces a login token without the scan flow. init validates the server info, stores the
 * SignParams and runs the shared InitMgr setup. genToken then copies the non-empty user fields of
 * those SignParams into an ExtraInfoBean and asks ScanTokenManager for a token bound to the given
 * client id. init must succeed before genToken, which reads mParams directly.
 */
package com.cyravan.mlkitscanner.manager;

import android.content.Context;
import android.text.TextUtils;

import util.IpValidator;

import logger.ScanLogger;

import com.cyravan.mlkitscanner.exception.ScanException;
import com.cyravan.mlkitscanner.model.ExtraInfoBean;
import com.cyravan.mlkitscanner.model.MCKInfo;
import com.cyravan.mlkitscanner.model.SignParams;

import app.qr.token.ScanTokenManager;

public class TokenGenerator {
    private static final String TAG = "TokenGenerator";

    private TokenGenerator() {
    }

    public static final class Holder {
        private static final TokenGenerator instance = new TokenGenerator();

        private Holder() {
        }
    }

    public static TokenGenerator getInstance() {
        return TokenGenerator.Holder.instance;
    }

    /**
     * Uses the same field copying as QrScanManager.startLogin and logs only the token's length
     * here; a ScanException from ScanTokenManager reaches the caller.
     */
    public String genToken(String clientID) throws ScanException {
        ExtraInfoBean extraInfoBean = new ExtraInfoBean();

        String device = mParams.getDeviceId();
        if (!TextUtils.isEmpty(device)) {
            extraInfoBean.device = device;
        }

        String email = mParams.getEmail();
        if (!TextUtils.isEmpty(email)) {
            extraInfoBean.email = email;
        }
        String name = mParams.getUserName();
        if (!TextUtils.isEmpty(name)) {
            extraInfoBean.name = name;
        }
        String id = mParams.getUserId();
        if (!TextUtils.isEmpty(id)) {
            extraInfoBean.id = id;
        }
        String phone = mParams.getPhone();
        if (!TextUtils.isEmpty(phone)) {
            extraInfoBean.phone = phone;
        }
        String genToken = ScanTokenManager.getInstance()
                .generateToken(clientID, extraInfoBean);
        ScanLogger.log("genToken length:" + genToken.length());
        return genToken;
    }

    private SignParams mParams;

    /**
     * Unlike QrScanManager.setParams, this checks neither the context nor a server URL; the IP
     * must be present and pass IpValidator. mParams is set before its null check, so init with
     * null params throws and leaves mParams null.
     */
    public void init(Context context, MCKInfo serverInfo, SignParams params) throws ScanException {

        if (serverInfo == null) {
            throw new ScanException("mckServerInfo is null");
        }

        if (TextUtils.isEmpty(serverInfo.getIp())) {
            throw new ScanException("mckServerInfo.getIP() is null");
        }
        if (!IpValidator.isIpAddress(serverInfo.getIp())) {
            throw new ScanException("mckServerInfo.getIP() is not ip address");
        }
        mParams = params;
        if (params == null) {
            throw new ScanException("params is null");
        }

        InitMgr.init(context, serverInfo);
    }

}
