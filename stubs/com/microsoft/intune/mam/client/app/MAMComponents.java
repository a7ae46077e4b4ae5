/*
 * Stand-in for the Microsoft Intune App SDK (MAM) class
 * com.microsoft.intune.mam.client.app.MAMComponents, which no registry serves: only the member this
 * app calls. No Intune management is present here, so the app runs unmanaged: the AppPolicy it
 * hands out is that of an unmanaged app, which restricts nothing.
 */
package com.microsoft.intune.mam.client.app;

import com.microsoft.intune.mam.policy.AppPolicy;

public final class MAMComponents {

    private static final AppPolicy UNMANAGED_POLICY = new AppPolicy() {
        @Override
        public boolean getIsSaveToPersonalAllowed() {
            return true;
        }
    };

    private MAMComponents() {
    }

    /** The component of that type, or null when there is none. */
    public static <T> T get(Class<T> type) {
        if (type == AppPolicy.class) {
            return type.cast(UNMANAGED_POLICY);
        }
        return null;
    }
}
