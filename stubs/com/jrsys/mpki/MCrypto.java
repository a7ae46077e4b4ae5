/*
 * Stand-in for com.jrsys.mpki.MCrypto of the jrsys MPKI SDK, which no registry serves: a signing
 * credential that is initialised with the SDK's licence file, logged into with its password, and
 * gives its certificate. Only the members the app calls, and the private key for the stand-in's
 * SignedData. Like any licence stand-in, init refuses: no licence file is valid here, so no
 * credential can be used; only a test's own call to setLicenseValid opens it.
 */
package com.jrsys.mpki;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public abstract class MCrypto {
    private static boolean licenseValid;

    private boolean initialised;

    /** For tests only: what a valid licence file would allow. */
    public static void setLicenseValid(boolean valid) {
        licenseValid = valid;
    }

    /** Checks the SDK's licence file; without a valid licence the credential stays closed. */
    public void init(String licenseFile) throws MCryptoException {
        if (!licenseValid) {
            throw new MCryptoException("MPKI licence not valid: " + licenseFile);
        }
        initialised = true;
    }

    /** Opens the credential with its password. */
    public void login(String password) throws MCryptoException {
        if (!initialised) {
            throw new MCryptoException("not initialised");
        }
        open(password);
    }

    protected abstract void open(String password) throws MCryptoException;

    public abstract X509Certificate getX509Certificate() throws MCryptoException;

    /** The credential's key, for the SDK's signing. */
    public abstract PrivateKey getPrivateKey() throws MCryptoException;

    public abstract void logout();

    public void disconnect() {
        initialised = false;
    }
}
