package com.pellenia.android.appframework;

/**
 * The scanning framework's licence, which its native library holds: every licensed class asks it
 * before it is created.
 */
public class AppFrameworkSDK {
    private AppFrameworkSDK() {
    }

    public static native boolean isLicenseValid();
}
