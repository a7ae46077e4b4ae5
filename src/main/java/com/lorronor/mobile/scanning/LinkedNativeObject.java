package com.lorronor.mobile.scanning;

/**
 * Holds the handle of a Java object's native counterpart; 0 until the native side sets it.
 */
class LinkedNativeObject {
    long handle;
}
