/*
 * Stand-in for com.sohu.snsbridge.a, a class of a third-party library that no registry serves:
 * only the member this app calls. Its callers use c(String) as a "text is empty" test (an empty
 * password means a password is still needed; an empty token means no one is signed in).
 */
package com.sohu.snsbridge;

public final class a {

    private a() {
    }

    /** True for null and for "". */
    public static boolean c(String text) {
        return text == null || text.length() == 0;
    }
}
