/*
 * Stand-in for com.sohu.snsbridge.a, a class of a third-party library that no registry serves:
 * only the members this app calls, two text tests. b(String) is "empty" (no CMIS token means the
 * cloud drive must sign in); c(String) is "not empty": a server reply is parsed only when c says
 * it has text, a merge takes the password path when c finds a password, and a stored old-account
 * token blocks the new-user features.
 */
package com.sohu.snsbridge;

public final class a {

    private a() {
    }

    /** True for null and for "". */
    public static boolean b(String text) {
        return text == null || text.length() == 0;
    }

    /** True for a text that is neither null nor "". */
    public static boolean c(String text) {
        return !b(text);
    }
}
