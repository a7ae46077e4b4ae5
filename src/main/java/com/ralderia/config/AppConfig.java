package com.ralderia.config;

/** Build settings of the app. */
public class AppConfig {
    /** The first-run guide comes in the device's language (else the English one). */
    public static boolean useLocalizedGuide = false;
}
