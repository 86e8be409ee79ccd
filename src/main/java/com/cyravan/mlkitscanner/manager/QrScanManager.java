/*
 * Drives a QR login. setParams validates and stores the context, server URL and SignParams, runs
 * the shared InitMgr setup and saves the server info. startScan opens the preview through
 * ScanPreviewLauncher; on a successful result it parses the first scanned JSON string into a
 * ScanResultModel and hands it to startLogin. startLogin builds a token from the stored SignParams
 * and the scanned client id, posts it to the server URL and reports success, failure or cancel
 * through the caller's QrScanCallBack. mParams and mServerUrl are written only by setParams, so
 * setParams must succeed before a scan result can be processed.
 */
package com.cyravan.mlkitscanner.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import util.IpValidator;
import util.PrefStore;

import config.MckConfig;

import logger.LogConfig;
import logger.ScanLogger;

import writer.LogFileWriter;

import com.cyravan.mlkitscanner.callback.QrScanCallBack;
import com.cyravan.mlkitscanner.contract.IScanManager;
import com.cyravan.mlkitscanner.exception.CrashHandler;
import com.cyravan.mlkitscanner.exception.ScanException;
import com.cyravan.mlkitscanner.model.ExtraInfoBean;
import com.cyravan.mlkitscanner.model.MCKInfo;
import com.cyravan.mlkitscanner.model.ScanConfig;
import com.cyravan.mlkitscanner.model.ScanResultModel;
import com.cyravan.mlkitscanner.model.SignParams;
import com.cyravan.mlkitscanner.model.TokenReqData;

import launcher.ScanPreviewLauncher;

import net.ExtraInfoSerializer;
import net.HttpClient;
import net.HttpConfig;
import net.RequestBodyFactory;

import filelog.FileLogConfig;

import api.QrTokenApi;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import printer.LogPrinter;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import cleaner.TimeLimitCleaner;

import naming.FileNameGenerator;

import interceptor.LogInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.qr.token.ScanTokenManager;

import result.ResultCallback;

import formatter.LogFormatter;

public class QrScanManager implements IScanManager {

    /**
     * Extra keys read from the result Intent: the success key holds a string list of JSON-encoded
     * results, the error key holds a message.
     */
    public static final String INTENT_KEY_RESULT_SUCCESS = "INTENT_KEY_RESULT_SUCCESS";
    public static final String INTENT_KEY_RESULT_ERROR = "INTENT_KEY_RESULT_ERROR";
    private static final String VERIFY_URL = "http://203.0.113.10:18088";
    private static final String LOG_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/dzj/log";
    /**
     * Seven days in milliseconds: 1000*60*60*24*7 = 604,800,000, which is below 2,147,483,647 and
     * so does not overflow int arithmetic.
     */
    private static final long MAX_TIME_MILLIS = 1000 * 60 * 60 * 24 * 7;
    public static final int TIME_OUT = 5000;
    /**
     * Set by setParams and read by startLogin; when it is null, startLogin fails with "params is
     * null".
     */
    private SignParams mParams;
    /**
     * Base URL placed in front of the token path in startLogin; setParams rejects an empty value.
     */
    private String mServerUrl;
    private Context mContext;
    /**
     * Result codes that the preview hands back through ResultCallback; startScan switches on them
     * and ignores any other code.
     */
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAIL = 1;
    public static final int RESULT_CANCLE = 2;

    private QrScanManager() {
    }

    /**
     * Holder idiom: the JVM creates INSTANCE once, when getInstance first touches Holder.
     */
    public static final class Holder {
        private static final QrScanManager INSTANCE = new QrScanManager();

        private Holder() {
        }
    }

    public static QrScanManager getInstance() {
        return QrScanManager.Holder.INSTANCE;
    }

    /**
     * Registers the crash handler with the application context; it needs mContext to be set.
     */
    private void initCrashHandler() {
        CrashHandler.register(mContext.getApplicationContext());
    }

    /**
     * Builds an HttpConfig against VERIFY_URL with 5000 ms connect, read, write and keep-alive
     * timeouts and installs it in the HttpClient singleton, the same as InitMgr does.
     */
    private void initRetrofit() {
        HttpConfig httpConfig = new HttpConfig.Builder()
                .setBaseUrl(VERIFY_URL)
                .setConnectTimeout(TIME_OUT)
                .setReadTimeout(TIME_OUT)
                .setWriteTimeout(TIME_OUT)
                .setKeepAliveTimeout(TIME_OUT)
                .setLogEnabled(true)
                .setDebugEnabled(true)
                .setSslEnabled(true)
                .build();
        HttpClient.getInstance().init(httpConfig);
    }

    /**
     * Same logging setup as InitMgr.initXlog: files go under the app's external "log" directory,
     * which is created if missing, and are cleaned by a TimeLimitCleaner bounded by
     * MAX_TIME_MILLIS.
     */
    private void initXlog(Context context) {
        String logPathDir = context.getExternalFilesDir("log").getAbsolutePath();
        LogConfig config = new LogConfig.Builder()
                .setLevel(Integer.MIN_VALUE)
                .setTag("SCAN")
                .enableBorder()
                .setFlags(LogConfig.FLAG_THREAD)
                .setFormatter(new LogFormatter())
                .setInterceptor(new LogInterceptor())
                .setPrinter(new LogPrinter())
                .build();

        File file = new File(logPathDir);
        if (!file.exists()) {
            file.mkdir();
        }
        ScanLogger.init(config, new FileLogConfig.Builder(logPathDir)
                .setNameGenerator(new FileNameGenerator())
                .setCleaner(new TimeLimitCleaner(MAX_TIME_MILLIS))
                .setWriter(new LogFileWriter())
                .build());
    }


    /**
     * Every exit reports through scanCallback, which may be null; setScanResult is public, so
     * mParams may not have been set yet.
     */
    private void startLogin(ScanResultModel scanResultModel, QrScanCallBack scanCallback) {
        if (mParams == null) {
            if (scanCallback != null) {
                scanCallback.onFail("params is null");
            }
            return;
        }
        // Only non-empty SignParams fields are copied, so an empty value leaves the ExtraInfoBean
        // field untouched instead of writing an empty string.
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

        try {
            if (scanResultModel == null) {
                if (scanCallback != null) {
                    scanCallback.onFail("scan Result empty");
                }
                return;
            }
            // The token binds the scanned client id to the user details; a ScanException thrown
            // inside this try is caught at the end and passed to onFail.
            String genToken = ScanTokenManager.getInstance()
                    .generateToken(scanResultModel.getClientid(), extraInfoBean);
            ScanLogger.log("genToken length:" + genToken.length());
            // Uri.encode percent-escapes everything except letters, digits and _-!.~'()*, so an id
            // such as "a/b" becomes "a%2Fb" and stays one path segment. "." and ".." pass through
            // unencoded and would act as dot segments in the path, so they are rejected.
            String tokenId = Uri.encode(String.valueOf(scanResultModel.getId()));
            if (".".equals(tokenId) || "..".equals(tokenId)) {
                ScanLogger.log("scan Result id invalid");
                if (scanCallback != null) {
                    scanCallback.onFail("scan Result id invalid");
                }
                return;
            }
            RequestBody body = RequestBodyFactory.create(new TokenReqData(1, genToken));
            String url = String.format("%s%s", mServerUrl, "/qr-token/v1/tokens/" + tokenId);
            ScanLogger.log("url:" + url);
            // The request runs asynchronously: startLogin returns at once, and scanCallback is
            // called later from onResponse or onFailure.
            HttpClient.getInstance()
                    .create(QrTokenApi.class)
                    .postToken(url, body)
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            if (response == null) {
                                ScanLogger.log("response is null");
                                if (scanCallback != null) {
                                    scanCallback.onFail("response is null");
                                }
                                return;
                            }
                            // A 2xx response reports the raw body text through onSuccess; any
                            // other status reports "<code> <message>", for example "404 Not
                            // Found".
                            if (response.isSuccessful()) {
                                ResponseBody body = response.body();
                                if (body == null) {
                                    ScanLogger.log("response is null");
                                    if (scanCallback != null) {
                                        scanCallback.onFail("response is null");
                                    }
                                    return;
                                }
                                try {
                                    // string() reads the whole body; an IOException while reading
                                    // is reported through onFail.
                                    String value = body.string();
                                    ScanLogger.log("response :" + value);
                                    if (scanCallback != null) {
                                        scanCallback.onSuccess(value);
                                    }
                                } catch (IOException e) {
                                    ScanLogger.log(e.getMessage());
                                    if (scanCallback != null) {
                                        scanCallback.onFail(e.getMessage());
                                    }
                                }
                            } else {
                                ScanLogger.log(response.code() + " " + response.message());
                                if (scanCallback != null) {
                                    scanCallback.onFail(response.code() + " " + response.message());
                                }
                            }
                        }

                        // Transport errors such as timeouts or a missing connection arrive here
                        // and are reported with the Throwable's message.
                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            ScanLogger.log(t.getMessage());
                            if (scanCallback != null) {
                                scanCallback.onFail(t.getMessage());
                            }
                        }
                    });
        } catch (ScanException e) {
            ScanLogger.log(e.getMessage());
            if (scanCallback != null) {
                scanCallback.onFail(e.getMessage());
            }
        }
    }

    @Override
    public String getVersion() {
        return "1.0.0_1128";
    }

    /**
     * The light, page and album methods only forward to static ScanPreviewLauncher methods.
     */
    @Override
    public void closeScanLight() {
        ScanPreviewLauncher.closeScanLight();
    }

    @Override
    public void closeScanPage() {
        ScanPreviewLauncher.closeScanPage();
    }

    @Override
    public boolean isLightOn() {
        return ScanPreviewLauncher.isLightOn();
    }

    @Override
    public void openAlbumPage() {
        ScanPreviewLauncher.openAlbumPage();
    }

    @Override
    public void openScanLight() {
        ScanPreviewLauncher.openScanLight();
    }


    /**
     * Checks run in this order: context, serverUrl, serverInfo, IP present, IP format, params; the
     * first failure throws ScanException with its message. mContext, mServerUrl and mParams are
     * assigned before their own checks, so a failing call can still replace earlier values; for
     * example, null params leave mParams null.
     */
    public void setParams(Context context, String serverUrl, MCKInfo serverInfo, SignParams params) throws ScanException {
        mContext = context;
        if (context == null) {
            throw new ScanException("context is null");
        }
        mServerUrl = serverUrl;
        if (TextUtils.isEmpty(mServerUrl)) {
            throw new ScanException("serverUrl is null");
        }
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

        // MckConfig receives these values here and again inside InitMgr.init; InitMgr's one-time
        // setup runs only on the first successful call.
        MckConfig.ip = serverInfo.getIp();
        MckConfig.port = serverInfo.getPort();
        MckConfig.appId = serverInfo.getAppID();
        MckConfig.appSecret = serverInfo.getAppSecret();

        InitMgr.init(mContext,serverInfo);
        ScanLogger.log("serverUrl:" + mServerUrl);
        ScanLogger.log("params:" + ExtraInfoSerializer.toJson(mParams));

        Log.d("=mParams=>", ExtraInfoSerializer.toJson(mParams));
        // The server info is stored as JSON under the "mckInfo" key, in the PrefStore that
        // InitMgr.init has initialised.
        PrefStore.getInstance().putString(
                "mckInfo", ExtraInfoSerializer.toJson(serverInfo));
    }

    /**
     * Runs the same login flow for a result obtained outside startScan.
     */
    @Override
    public void setScanResult(ScanResultModel result, QrScanCallBack callBack) {
        startLogin(result, callBack);
    }

    @Override
    public void startScan(Activity activity, QrScanCallBack scanCallBack) {
        // Passes a null ScanConfig to ScanPreviewLauncher.
        startScan(activity, null, scanCallBack);
    }

    @Override
    public void startScan(Activity activity, ScanConfig scanConfig, QrScanCallBack scanCallback) {
        ScanPreviewLauncher.startScanPreview(activity, scanConfig, new ResultCallback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                switch (resultCode) {
                    case RESULT_SUCCESS:
                        // The whole success branch sits under this null check, so with a null
                        // scanCallback a successful scan posts no token.
                        if (scanCallback != null) {
                            ArrayList<String> scanResultModelList = data.getStringArrayListExtra(INTENT_KEY_RESULT_SUCCESS);
                            Log.d("TAG", "onActivityResult: " + Arrays.toString(scanResultModelList.toArray()));
                            // Only the first result in the list is used; an empty list reports "no
                            // content", and a JSON parse failure reports "parse error " plus the
                            // exception message.
                            if (scanResultModelList.size() > 0) {
                                try {
                                    ScanResultModel scanResultModel =
                                            ExtraInfoSerializer.fromJson(scanResultModelList.get(0), ScanResultModel.class);
                                    QrScanManager.this.setScanResult(scanResultModel, scanCallback);
                                } catch (Exception fe) {
                                    if (scanCallback != null) {
                                        scanCallback.onFail("parse error " + fe.getMessage());
                                    }
                                }

                            } else {
                                if (scanCallback != null) {
                                    scanCallback.onFail("no content");
                                }
                            }
                        }
                        break;
                    case RESULT_FAIL:
                        if (scanCallback != null) {
                            // A missing or empty error extra falls back to "scan failed".
                            String err = data.getStringExtra(INTENT_KEY_RESULT_ERROR);
                            if (TextUtils.isEmpty(err)) {
                                err = "scan failed";
                            }
                            scanCallback.onFail(err);
                        }
                        break;
                    case RESULT_CANCLE:
                        if (scanCallback != null) {
                            scanCallback.onCancel();
                        }
                        break;
                }
            }
        });
    }

}
