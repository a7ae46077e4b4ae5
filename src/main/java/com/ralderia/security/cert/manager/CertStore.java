package com.ralderia.security.cert.manager;

/** The certificate chosen to sign with: a PKCS#12 file and its password. */
public class CertStore {
    public final String path;
    public final String password;

    public CertStore(String path, String password) {
        this.path = path;
        this.password = password;
    }
}
