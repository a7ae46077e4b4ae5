package com.lorronor.mobile.scanning;

import android.content.Context;

/**
 * The device the native SDK runs on, handed to it at initialisation: it reaches the app's
 * context through it.
 */
class AndroidDevice {
    private final Context context;

    AndroidDevice(Context context) {
        this.context = context.getApplicationContext();
    }

    Context getContext() {
        return context;
    }
}
