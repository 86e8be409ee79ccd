/*
 * Gives a hybrid web page two callable operations on the device: a sign-in step driven by a
 * scanned QR result, and token generation. Each reads a callback ID and JSON strings from fixed
 * positions in the argument array, checks them in order, and parses the JSON into model objects.
 * The first missing or unparsable argument ends the call with an error reply for that callback ID.
 * Valid arguments go to scanner-library singletons built from mApplicationContext, and their
 * outcome is sent back to the page through the same callback ID.
 */
package com.example.H5PlusPlugin;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.example.H5PlusPlugin.utils.GsonUtils;
import com.cyravan.mlkitscanner.callback.QrScanCallBack;
import com.cyravan.mlkitscanner.exception.ScanException;
import com.cyravan.mlkitscanner.manager.ScanManagerFactory;
import com.cyravan.mlkitscanner.manager.TokenGenerator;
import com.cyravan.mlkitscanner.model.MCKInfo;
import com.cyravan.mlkitscanner.model.ScanResultModel;
import com.cyravan.mlkitscanner.model.SignParams;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;

public class SignLoginPlugin extends StandardFeature {
    private final static String TAG = "...SignLoginPlugin...";

    /**
     * Argument layout: 0 callback ID, 1 server URL, 2 MCKInfo JSON, 3 SignParams JSON, 4
     * ScanResultModel JSON.
     */
    public void PluginSignLoginFunction(final IWebview webview, JSONArray jsonArray) {
        String CallBackID = jsonArray.optString(0);
        //1.检查并封装参数
        //1.1检测参数是否为空
        //1.1.1服务器地址
        String serverUrl = jsonArray.optString(1);
        // optString gives "" for a missing index, so an absent argument fails this check the same
        // way an empty one does.
        if (TextUtils.isEmpty(serverUrl)) {
            JSUtil.execCallback(webview, CallBackID, "请输入服务器地址", JSUtil.ERROR, false);
            return;
        }
        //1.1.2mckinfo
        String mckLocalInfoJson = jsonArray.optString(2);
        if (TextUtils.isEmpty(mckLocalInfoJson)) {
            JSUtil.execCallback(webview, CallBackID, "请输入手机盾参数", JSUtil.ERROR, false);
            return;
        }
        //转
        final MCKInfo mckInfo;
        try {
            // Any exception thrown while parsing is reported as a format error, not only malformed
            // JSON.
            mckInfo = GsonUtils.gsonToBean(mckLocalInfoJson, MCKInfo.class);
        } catch (Exception e) {
            JSUtil.execCallback(webview, CallBackID, "手机盾参数格式不正确", JSUtil.ERROR, false);
            return;
        }
        //1.1.3待签名参数
        String signInfoJson = jsonArray.optString(3);
        if (TextUtils.isEmpty(signInfoJson)) {
            JSUtil.execCallback(webview, CallBackID, "请输入签名参数", JSUtil.ERROR, false);
            return;
        }
        //转
        final SignParams signParams;
        try {
            signParams = GsonUtils.gsonToBean(signInfoJson, SignParams.class);
        } catch (Exception e) {
            JSUtil.execCallback(webview, CallBackID, "待签名参数格式不正确", JSUtil.ERROR, false);
            return;
        }
        //扫码参数
        String scanQrParamsString = jsonArray.optString(4);
        if (TextUtils.isEmpty(scanQrParamsString)) {
            JSUtil.execCallback(webview, CallBackID, "请输入扫码参数", JSUtil.ERROR, false);
            return;
        }
        //转
        final ScanResultModel scanResultModel;
        try {
            scanResultModel = GsonUtils.gsonToBean(scanQrParamsString, ScanResultModel.class);

        } catch (Exception e) {
            JSUtil.execCallback(webview, CallBackID, "扫码参数格式不正确", JSUtil.ERROR, false);
            return;
        }
        //2.开始签名
        Log.d(TAG, "PluginSignLoginFunction: serverUrl:" + serverUrl);
        Log.d(TAG, "PluginSignLoginFunction: mckInfo:" + GsonUtils.gsonObjectToString(mckInfo));
        Log.d(TAG, "PluginSignLoginFunction: signInfo:" + GsonUtils.gsonObjectToString(signParams));
        Log.d(TAG, "PluginSignLoginFunction: scanResultModel:" + GsonUtils.gsonObjectToString(scanResultModel));
        // The reply for this call is not sent here but from whichever QrScanCallBack method the
        // scan manager invokes.
        ScanManagerFactory.getInstance(mApplicationContext, serverUrl, mckInfo, signParams).setScanResult(scanResultModel, new QrScanCallBack() {
            @Override
            public void onSuccess(String result) {
                // An empty result, or the text "null" in any letter case, is sent as "success";
                // any other result is passed to the page unchanged.
                String res = TextUtils.isEmpty(result) || result.equalsIgnoreCase("null") ? "success" : result;
                JSUtil.execCallback(webview, CallBackID, res, JSUtil.OK, false);
            }

            @Override
            public void onFail(String result) {
                // Same substitution as onSuccess, but with "fail" and an error status, e.g. a
                // result of "NULL" reaches the page as "fail".
                String res = TextUtils.isEmpty(result) || result.equalsIgnoreCase("null") ? "fail" : result;
                JSUtil.execCallback(webview, CallBackID, res, JSUtil.ERROR, false);
            }

            @Override
            public void onCancel() {
                // A cancelled scan also gets its single reply, so the page's request ends.
                JSUtil.execCallback(webview, CallBackID, "cancel", JSUtil.ERROR, false);
            }
        });
    }

    /**
     * Argument layout: 0 callback ID, 1 client ID, 2 MCKInfo JSON, 3 SignParams JSON; the reply is
     * sent before this method returns, with no scan step.
     */
    public void PluginGenTokenFunction(final IWebview webview, JSONArray jsonArray) {

        String CallBackID = jsonArray.optString(0);

        //1.检查并封装参数
        //1.1检测参数是否为空
        //1.1.1clientid
        String clientID = jsonArray.optString(1);
        if (TextUtils.isEmpty(clientID)) {
            JSUtil.execCallback(webview, CallBackID, "请输入clientid", JSUtil.ERROR, false);
            return;
        }
        //1.1.2mckinfo
        String mckLocalInfoJson = jsonArray.optString(2);
        if (TextUtils.isEmpty(mckLocalInfoJson)) {
            JSUtil.execCallback(webview, CallBackID, "请输入手机盾参数", JSUtil.ERROR, false);
            return;
        }
        final MCKInfo mckInfo;
        //转
        try {
            mckInfo = GsonUtils.gsonToBean(mckLocalInfoJson, MCKInfo.class);
        } catch (Exception e) {
            JSUtil.execCallback(webview, CallBackID, "手机盾参数格式不正确", JSUtil.ERROR, false);
            return;
        }
        //1.1.3待签名参数
        String signInfoJson = jsonArray.optString(3);
        if (TextUtils.isEmpty(signInfoJson)) {
            JSUtil.execCallback(webview, CallBackID, "请输入签名参数", JSUtil.ERROR, false);
            return;
        }
        final SignParams signParams;
        try {
            signParams = GsonUtils.gsonToBean(signInfoJson, SignParams.class);
        } catch (Exception e) {
            JSUtil.execCallback(webview, CallBackID, "待签名参数格式不正确", JSUtil.ERROR, false);
            return;
        }

        //2.开始获取token
        Log.d(TAG, "PluginSignLoginFunction: clientid:" + clientID);
        Log.d(TAG, "PluginSignLoginFunction: mckInfo:" + GsonUtils.gsonObjectToString(mckInfo));
        Log.d(TAG, "PluginSignLoginFunction: signInfo:" + GsonUtils.gsonObjectToString(signParams));
        try {
            // init has to run on the shared TokenGenerator before genToken; if it throws, the
            // exception message goes to the page and genToken is not attempted.
            TokenGenerator.getInstance().init(mApplicationContext, mckInfo, signParams);
        } catch (ScanException e) {
            e.printStackTrace();
            JSUtil.execCallback(webview, CallBackID, e.getMessage(), JSUtil.ERROR, false);
            return;
        }
        try {
            // The token is sent as the OK payload; a ScanException from generation sends its
            // message as an error instead.
            String token = TokenGenerator.getInstance().genToken(clientID);
            Log.d(TAG, "PluginGenTokenFunction: ===token generated");

            JSUtil.execCallback(webview, CallBackID, token, JSUtil.OK, false);
        } catch (ScanException e) {
            JSUtil.execCallback(webview, CallBackID, e.getMessage(), JSUtil.ERROR, false);
            e.printStackTrace();
        }
    }

    @Override
    public void onStart(Context context, Bundle savedInstanceState, String[] pluginNames) {

    }

}
