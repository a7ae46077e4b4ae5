/*
 * Wraps Android calls that exist only from a given API level: each method compares
 * ServerConfig.sdkVersion with that level, and below it the method skips the call or returns a
 * fallback value instead.
 */
package com.ralderia.app.common;

import android.annotation.TargetApi;
import android.content.pm.PackageInfo;
import android.graphics.Paint;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;

import com.ralderia.config.ServerConfig;

public class CompatUtil {
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void setLayerType(View view, int layerType, Paint paint) {
        // Skips the call below API 11 instead of failing on a method that is missing there.
        if (ServerConfig.sdkVersion >= Build.VERSION_CODES.HONEYCOMB)
            view.setLayerType(layerType, paint);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static int getToolType(MotionEvent event, int index) {
        // Below API 14 every pointer is reported as a finger, whatever tool produced it.
        if (ServerConfig.sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            return event.getToolType(index);

        return MotionEvent.TOOL_TYPE_FINGER;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static void getRealMetrics(Display display, DisplayMetrics metrics) {
        // Below API 17 nothing is written, so metrics keeps whatever the caller put in it.
        if (ServerConfig.sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            display.getRealMetrics(metrics);
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static long getFirstInstallTime(PackageInfo info) {
        // Below API 9 the install time is reported as -1, meaning unknown.
        if (ServerConfig.sdkVersion >= Build.VERSION_CODES.GINGERBREAD)
            return info.firstInstallTime;
        else
            return -1;
    }
}
