package com.lorronor.mobile.scanning;

/**
 * Loads the scanning RDK's native library, once.
 */
class LibraryLoader {
    private static boolean loaded;

    private LibraryLoader() {
    }

    static synchronized void load() {
        if (!loaded) {
            System.loadLibrary("MobileScanningRDK");
            loaded = true;
        }
    }
}
