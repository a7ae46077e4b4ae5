/*
 * Stand-in for the scanning framework's native licence check (AppFrameworkSDK.isLicenseValid), whose
 * library can't be had: a Robolectric shadow, registered in src/test/resources/robolectric.properties.
 * Like any licence stand-in it refuses: the licence is not valid, so no Document, DocumentManager,
 * DocumentDetection or CaptureService can be made. Only a test's own call to setLicenseValid opens it.
 */
package com.pellenia.android.appframework;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(AppFrameworkSDK.class)
public class ShadowAppFrameworkSDK {
    private static boolean licenseValid;

    @Implementation
    protected static boolean isLicenseValid() {
        return licenseValid;
    }

    /** For tests only: what a licensed install would answer. */
    public static void setLicenseValid(boolean valid) {
        licenseValid = valid;
    }

    @Resetter
    public static void reset() {
        licenseValid = false;
    }
}
