package com.ralderia.app.util;

import android.util.Log;

/**
 * Plain logcat output: log at debug level, error and logException at error level.
 */
public class LogUtil {

    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        log(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void logError(String tag, String msg) {
        error(tag, msg);
    }

    public static void e(String tag, String msg) {
        error(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void logException(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
