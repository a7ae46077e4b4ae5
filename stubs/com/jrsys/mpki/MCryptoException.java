/*
 * Stand-in for com.jrsys.mpki.MCryptoException of the jrsys MPKI SDK, which no registry serves: a
 * failure of the SDK's crypto (its licence, a credential that can't be opened, signing).
 */
package com.jrsys.mpki;

public class MCryptoException extends Exception {
    public MCryptoException(String message) {
        super(message);
    }

    public MCryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
