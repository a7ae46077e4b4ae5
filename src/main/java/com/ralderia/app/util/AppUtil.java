package com.ralderia.app.util;

/** CommonUtil's checks under the names the connected-document module uses. */
public class AppUtil {
    public static boolean isEmpty(String text) {
        return CommonUtil.isEmpty(text);
    }

    public static boolean isFastClick() {
        return CommonUtil.isFastClick();
    }
}
