package com.ralderia.app.util;

import android.app.Activity;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.ralderia.app.AppContext;
import com.ralderia.module.connectpdf.account.UserInfoStore;

/** What the connected-document server is told about this device. */
public class DeviceUtil {
    /** The device's unique id (UserInfoStore.createDeviceId), the same from every activity. */
    public static String getDeviceId(Activity activity) {
        return UserInfoStore.createDeviceId(AppContext.getInstance().getContext());
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** The Wi-Fi MAC address, or "" when it can't be read. */
    public static String getMacAddress(Activity activity) {
        if (activity == null) {
            return "";
        }
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Activity.WIFI_SERVICE);
        String mac = wifi != null && wifi.getConnectionInfo() != null ? wifi.getConnectionInfo().getMacAddress() : null;
        return mac != null ? mac : "";
    }
}
