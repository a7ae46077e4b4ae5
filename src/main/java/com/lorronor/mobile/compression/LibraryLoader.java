package com.lorronor.mobile.compression;

/**
 * Loads the compression SDK's native library, once.
 */
class LibraryLoader {
    private static boolean loaded;

    private LibraryLoader() {
    }

    static synchronized void load() {
        if (!loaded) {
            System.loadLibrary("MobileCompressionSDK");
            loaded = true;
        }
    }
}
