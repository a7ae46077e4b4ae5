/*
 * Stand-in for the hex encoder of the Bouncy Castle copy inside the jrsys MPKI SDK (not served):
 * bytes to lowercase hex digits and back.
 */
package com.jrsys.bouncycastle.util.encoders;

public class Hex {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    public static byte[] encode(byte[] data) {
        byte[] out = new byte[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[2 * i] = (byte) DIGITS[(data[i] >> 4) & 0xF];
            out[2 * i + 1] = (byte) DIGITS[data[i] & 0xF];
        }
        return out;
    }

    /** Hex digits (either case; blanks are skipped) to bytes. */
    public static byte[] decode(String data) {
        String digits = data.replaceAll("\\s", "");
        byte[] out = new byte[digits.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }
}
