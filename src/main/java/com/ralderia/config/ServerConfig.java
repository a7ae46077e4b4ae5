package com.ralderia.config;

import android.os.Build;

/**
 * Build-wide settings: the platform level, the server address, the store that purchases go
 * through, and the reader's modes.
 */
public class ServerConfig {

    public static final int sdkVersion = Build.VERSION.SDK_INT;

    /** The name the document engine is told. */
    public static final String productName = "PDF Reader";

    /** Draws the evaluation watermark on pages. */
    public static boolean evaluationMode = false;

    /** Save into the opened file (server mode) rather than ask; kept in step with the settings. */
    public static boolean serverMode = false;

    /** Purchases go through Amazon; Google Play billing is not in this build. */
    public static boolean playStoreEnabled = false;
    public static boolean amazonEnabled = true;

    /**
     * The vendor server. The system property "server.url" points it elsewhere, for example at a
     * local stand-in server.
     */
    public static String getServerUrl() {
        return System.getProperty("server.url", "http://127.0.0.1:8080");
    }

    /**
     * The server the connected-document service list is read from: the system property
     * "server.url"; without it there is none, and the service's features stay off.
     */
    public static String getDefaultUrl() {
        return System.getProperty("server.url", "");
    }

    /**
     * The CMIS (AtomPub) address of the cloud drive: the system property "cmis.url"; without it
     * there is none.
     */
    public static String getClientId() {
        return System.getProperty("cmis.url", "");
    }

    public static String getBaseUrl() {
        return getServerUrl();
    }
}
