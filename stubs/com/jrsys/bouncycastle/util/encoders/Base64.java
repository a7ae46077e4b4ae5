/*
 * Stand-in for com.jrsys.bouncycastle.util.encoders.Base64, the jrsys MPKI SDK's copy of Bouncy
 * Castle's encoder, which no registry serves: the member the app calls, done by Bouncy Castle's own.
 */
package com.jrsys.bouncycastle.util.encoders;

public final class Base64 {
    private Base64() {
    }

    public static byte[] encode(byte[] data) {
        return org.bouncycastle.util.encoders.Base64.encode(data);
    }
}
