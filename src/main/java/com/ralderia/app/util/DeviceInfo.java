/*
 * Reads two device facts through the shared application context: the current locale as a
 * language-country tag, and the memory the system reports as available.
 */
package com.ralderia.app.util;

import android.app.ActivityManager;
import android.content.Context;

import com.ralderia.app.AppContext;

public class DeviceInfo {

    public static String getLocaleTag() {
        // The tag joins the configuration locale's language and country with a dash, so English in
        // the US gives "en-US"; a locale with no country gives "en-".
        return AppContext.getInstance().getContext().getResources().getConfiguration().locale.getLanguage() + "-" + AppContext.getInstance().getContext().getResources().getConfiguration().locale.getCountry();
    }

    public static long getAvailableMemory() {
        ActivityManager am = (ActivityManager) AppContext.getInstance().getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // availMem is the byte count that getMemoryInfo wrote into the MemoryInfo object created
        // just above.
        return mi.availMem;
    }
}
