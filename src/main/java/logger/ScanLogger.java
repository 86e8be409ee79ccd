/*
 * Static logging entry point: each call is filtered by level and interceptor, formatted, printed
 * under the configured tag, then appended as a time-stamped line to a dated file once init has
 * supplied a file config. init replaces both configs and removes old entries from the log
 * directory. Printing and init share one class lock, so a line is never written halfway through a
 * config change.
 */
package logger;

import android.util.Log;

import filelog.FileLogConfig;

import java.io.File;

/**
 * The scanner SDK's log: each line goes to logcat and is appended to the day's file in the log
 * directory. Files older than the cleaner's limit are deleted when the logger is initialised.
 * Before init, lines go to logcat only.
 */
public final class ScanLogger {
    /**
     * A default config lets lines reach logcat before init.
     */
    private static LogConfig sConfig = new LogConfig.Builder().build();
    private static FileLogConfig sFileConfig;

    private ScanLogger() {
    }

    public static synchronized void init(LogConfig config, FileLogConfig fileConfig) {
        sConfig = config;
        sFileConfig = fileConfig;
        // listFiles returns null when the directory does not exist or cannot be read, and then
        // nothing is cleaned.
        File[] files = new File(fileConfig.dir).listFiles();
        if (files != null) {
            for (File file : files) {
                if (fileConfig.cleaner.shouldClean(file)) {
                    file.delete();
                }
            }
        }
    }

    public static void log(String message) {
        println(Log.DEBUG, message, null);
    }

    public static void log(String message, Throwable throwable) {
        println(Log.DEBUG, message, throwable);
    }

    public static void info(String message) {
        println(Log.INFO, message, null);
    }

    public static void error(String message) {
        println(Log.ERROR, message, null);
    }

    private static synchronized void println(int level, String message, Throwable throwable) {
        LogConfig config = sConfig;
        // The config is read once into a local so the level check, format and printer all come
        // from the same settings.
        if (level < config.level || !config.interceptor.accept(level, message)) {
            return;
        }
        String thread = (config.flags & LogConfig.FLAG_THREAD) != 0 ? Thread.currentThread().getName() : null;
        String text = config.formatter.format(message, throwable, thread, config.border);
        config.printer.println(level, config.tag, text);
        if (sFileConfig != null) {
            long now = System.currentTimeMillis();
            // One timestamp both names the day's file and stamps the line, so a line just after
            // midnight goes into the new day's file.
            sFileConfig.writer.append(new File(sFileConfig.dir, sFileConfig.nameGenerator.generateFileName(now)),
                    config.formatter.fileLine(now, level, config.tag, text));
        }
    }
}
