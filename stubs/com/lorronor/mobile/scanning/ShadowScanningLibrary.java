/*
 * Stand-in for the scanning RDK's native licence registration and initialisation (the natives of
 * com.lorronor.mobile.scanning.Library), whose library can't be had: a Robolectric shadow,
 * registered in src/test/resources/robolectric.properties. Like any licence stand-in it refuses:
 * every registration answers 2 (licence invalid), so Library.initialize throws and the SDK is never
 * initialised, and licenseValidOrDemo answers false, so no scan session can be made. Only a test's
 * own call to setLicenseValidOrDemo opens the sessions.
 */
package com.lorronor.mobile.scanning;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(Library.class)
public class ShadowScanningLibrary {
    private static boolean validOrDemo;

    @Implementation
    protected static int registerMobileScanningRdkLicense_native(String packageName, long deviceLicenseKey,
            long licenseKey) {
        return 2;
    }

    @Implementation
    protected static boolean licenseValidOrDemo() {
        return validOrDemo;
    }

    /** For tests only: what a licensed (or demo) install would answer. */
    public static void setLicenseValidOrDemo(boolean valid) {
        validOrDemo = valid;
    }

    @Resetter
    public static void reset() {
        validOrDemo = false;
    }
}
