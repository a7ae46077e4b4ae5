package com.ralderia.app.util;

/** Error lines of the debug log. */
public class DebugLog {
    public static void error(String tag, String msg) {
        LogUtil.error(tag, msg);
    }
}
