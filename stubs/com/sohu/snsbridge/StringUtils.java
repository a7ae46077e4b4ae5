/*
 * Stand-in for com.sohu.snsbridge.StringUtils, a class of a third-party library that no registry
 * serves: only the member this app calls (UserInfoStore).
 */
package com.sohu.snsbridge;

public final class StringUtils {

    private StringUtils() {
    }

    /** True for null and for "". */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }
}
