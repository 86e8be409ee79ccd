/*
 * Installs a process-wide handler for uncaught exceptions. The handler records the crash time in
 * SharedPreferences and logs device details with the stack trace through ScanLogger. It then
 * passes the exception to the handler installed before it, unless that one comes from
 * com.android.internal.os, and finally kills the process. register should run once, after
 * ScanLogger is set up, because recordLog writes through it.
 */
package com.cyravan.mlkitscanner.exception;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Process;

import logger.ScanLogger;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Crash 监听器
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String CRASH_FILE_NAME = "crash_file";

    /**
     * The time of the last crash, in System.currentTimeMillis() milliseconds, is stored under this
     * key in the "crash_file" preferences.
     */
    private static final String KEY_CRASH_TIME = "key_crash_time";

    private final Context mApplication;
    /**
     * Default handler captured at construction; crashes are forwarded to it.
     */
    private final Thread.UncaughtExceptionHandler mNextHandler;

    /**
     * Guards register so that only the first call installs a handler and later calls do nothing.
     */
    private static boolean hasInit;

    private CrashHandler(Context application) {
        mApplication = application;
        // 保存原有的未捕获异常监听器
        mNextHandler = Thread.getDefaultUncaughtExceptionHandler();
        // A previous default handler with this same class name means a second registration, which
        // is refused with IllegalStateException.
        if (mNextHandler != null && CrashHandler.class.getName().equals(mNextHandler.getClass().getName())) {
            throw new IllegalStateException("请不要重复注册 Crash 监听");
        }
    }

    public static void register(Context context) {
        if (!hasInit) {
            hasInit = true;
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(context));
        }
    }


    private String obtainExceptionInfo(Throwable throwable) {
        StringWriter mStringWriter = new StringWriter();
        PrintWriter mPrintWriter = new PrintWriter(mStringWriter);
        throwable.printStackTrace(mPrintWriter);
        mPrintWriter.close();
        return mStringWriter.toString();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        SharedPreferences sharedPreferences = mApplication.getSharedPreferences(CRASH_FILE_NAME, Context.MODE_PRIVATE);
        long currentTime = System.currentTimeMillis();

        // commit() writes synchronously, unlike apply(), so the timestamp is on disk before the
        // process is killed below.
        sharedPreferences.edit().putLong(KEY_CRASH_TIME, currentTime).commit();

        recordLog(e);

        // Handlers from com.android.internal.os are skipped; any other earlier handler sees the
        // exception before the process ends.
        if (mNextHandler != null && !mNextHandler.getClass().getName().startsWith("com.android.internal.os")) {
            mNextHandler.uncaughtException(t, e);
        }
        // The process is killed, with exit status 10 as a follow-up, whether or not a forwarded
        // handler returned.
        Process.killProcess(Process.myPid());
        System.exit(10);
    }

    private void recordLog(Throwable e) {
        StringBuffer sb = new StringBuffer();
        String model = Build.MODEL;
        String manufacturer = Build.BRAND;
        String androidVersion = Build.VERSION.RELEASE;
        ScanLogger.log("=======start=record====================");
        sb.append("设备型号：" + model + "\n");
        sb.append("设备品牌：" + manufacturer + "\n");
        sb.append("设备系统版本：" + androidVersion);
        ScanLogger.log(sb.toString(), e);
        ScanLogger.log("=======end=record====================");
    }
}
