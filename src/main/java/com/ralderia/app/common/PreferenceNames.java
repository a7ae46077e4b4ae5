package com.ralderia.app.common;

/** Names of the settings groups. */
public class PreferenceNames {
    public static final String DEFAULT = "default";
    public static final String APP_PREFERENCES = "app_preferences";
}
