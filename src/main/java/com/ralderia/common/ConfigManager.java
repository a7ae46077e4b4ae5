package com.ralderia.common;

import android.content.Context;

import com.ralderia.app.AppContext;

/**
 * Configuration values kept as string resources of the same name (res/values/strings_util.xml).
 */
public class ConfigManager {

    /**
     * The value of the key, or "" when there is no such entry.
     */
    public static String getString(String key) {
        Context context = AppContext.getInstance().getContext();
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }
}
