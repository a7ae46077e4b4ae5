/*
 * Stand-in for com.umeng.socialize.utils.Log of the Umeng social SDK, which no registry serves:
 * the one member the app calls, writing to the platform's log as the SDK's does.
 */
package com.umeng.socialize.utils;

public class Log {
    public static void e(String tag, String message, Throwable error) {
        android.util.Log.e(tag, message, error);
    }
}
