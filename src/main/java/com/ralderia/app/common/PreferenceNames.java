package com.ralderia.app.common;

/** Names of the preference groups (PrefStore groups) the app keeps its values in. */
public class PreferenceNames {
    /** The app's own settings, such as the annotation tools' defaults. */
    public static final String APP_PREFERENCES = "app_preferences";
}
