/*
 * Stand-in for ADAL's logger (the Azure AD sign-in library, not served): verbose messages go to
 * the platform log.
 */
package com.microsoft.aad.adal;

public class Logger {
    public static void v(String tag, String message) {
        android.util.Log.v(tag, message);
    }
}
