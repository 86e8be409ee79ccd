/*
 * Performs the setup shared by QrScanManager and TokenGenerator. Every call copies the MCKInfo
 * values into MckConfig. Only the first successful call sets up file logging, the crash handler,
 * the HttpClient, PrefStore and ScanTokenManager, and then sets MckConfig.initialized. Logging
 * comes before the crash handler, so its recordLog has a working ScanLogger. All the setup methods
 * are static, and getInstance returns an instance with no state of its own.
 */
package com.cyravan.mlkitscanner.manager;

import android.content.Context;
import android.os.Environment;

import util.PrefStore;

import config.MckConfig;

import logger.LogConfig;
import logger.ScanLogger;

import writer.LogFileWriter;

import com.cyravan.mlkitscanner.exception.CrashHandler;
import com.cyravan.mlkitscanner.exception.ScanException;
import com.cyravan.mlkitscanner.model.MCKInfo;

import net.HttpClient;
import net.HttpConfig;

import filelog.FileLogConfig;

import java.io.File;

import printer.LogPrinter;

import cleaner.TimeLimitCleaner;

import naming.FileNameGenerator;

import interceptor.LogInterceptor;

import app.qr.token.ScanTokenManager;

import formatter.LogFormatter;

public class InitMgr {
    private static final String VERIFY_URL = "http://203.0.113.10:18088";
    /**
     * Seven days: 1000 * 60 * 60 * 24 * 7 = 604,800,000 ms, used as the TimeLimitCleaner limit for
     * log files.
     */
    private static final long MAX_TIME_MILLIS = 1000L * 60 * 60 * 24 * 7;
    public static final int TIME_OUT = 5000;
    private static final String LOG_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/dzj/log";

    public static final class holder {
        private static final InitMgr INSTANCE = new InitMgr();
    }

    public static InitMgr getInstance() {
        return holder.INSTANCE;
    }


    public static boolean hasInit() {
        return MckConfig.initialized;
    }

    /**
     * MckConfig values are overwritten on every call, even after initialisation, so the latest
     * MCKInfo wins; mckInfo must not be null.
     */
    public static void init(Context context, MCKInfo mckInfo) throws ScanException {
        MckConfig.ip = mckInfo.getIp();
        MckConfig.port = mckInfo.getPort();
        MckConfig.appId = mckInfo.getAppID();
        MckConfig.appSecret = mckInfo.getAppSecret();

        // initialized is set only after every step has returned, so if a step throws, the next
        // init repeats all the steps; CrashHandler.register itself ignores repeats.
        if (!MckConfig.initialized) {
            initXlog(context);
            initCrashHandler(context);
            initRetrofit();
            PrefStore.init(context);
            ScanTokenManager.getInstance().initialize(context);
            MckConfig.initialized = true;
        }
    }

    public static void initCrashHandler(Context context) {
        CrashHandler.register(context.getApplicationContext());
    }

    /**
     * Every HttpClient timeout is TIME_OUT, 5000 ms, and the base URL is VERIFY_URL.
     */
    private static void initRetrofit() {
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

    public static void initXlog(Context context) {
        // getExternalFilesDir("log") gives the app-specific external "log" directory; mkdir
        // creates it if it is absent before the path is handed to ScanLogger.init.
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

}
