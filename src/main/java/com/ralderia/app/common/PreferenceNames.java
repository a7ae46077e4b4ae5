package com.ralderia.app.common;

/** Names of the settings groups (PrefStore groups) the app keeps its values in. */
public class PreferenceNames {
    public static final String DEFAULT = "default";
    /** The app's own settings, such as the annotation tools' defaults. */
    public static final String APP_PREFERENCES = "app_preferences";
}
