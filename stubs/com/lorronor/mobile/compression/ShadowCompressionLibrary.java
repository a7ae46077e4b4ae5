/*
 * Stand-in for the compression SDK's native licence registration (the native of
 * com.lorronor.mobile.compression.Library), whose library can't be had: a Robolectric shadow,
 * registered in src/test/resources/robolectric.properties. Like any licence stand-in it refuses:
 * every registration answers 2 (licence invalid), so Library.initialize throws.
 */
package com.lorronor.mobile.compression;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Library.class)
public class ShadowCompressionLibrary {
    @Implementation
    protected static int registerMobileCompressionSdkLicense_native(String packageName, long deviceLicenseKey,
            long licenseKey) {
        return 2;
    }
}
