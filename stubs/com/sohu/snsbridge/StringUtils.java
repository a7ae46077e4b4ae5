/*
 * Stand-in for com.sohu.snsbridge.StringUtils, a class of a third-party library that no registry
 * serves: only the members this app calls (UserInfoStore, AppGridAdapter).
 */
package com.sohu.snsbridge;

public final class StringUtils {

    private StringUtils() {
    }

    /** True for null and for "". */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /** True for a text that is neither null nor "". */
    public static boolean isValid(String text) {
        return !isEmpty(text);
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !isEmpty(text);
    }
}
