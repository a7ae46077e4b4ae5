/*
 * Stand-in for com.jrsys.mpki.MCryptoPFXImpl of the jrsys MPKI SDK, which no registry serves: a
 * credential in a PKCS#12 (.pfx/.p12) file, read with the JDK's PKCS12 key store (Bouncy Castle
 * reads it too): its first key entry's private key and certificate.
 */
package com.jrsys.mpki;

import android.content.Context;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public class MCryptoPFXImpl extends MCrypto {
    private final String path;
    private PrivateKey key;
    private X509Certificate certificate;

    public MCryptoPFXImpl(Context context, String path) {
        this.path = path;
    }

    @Override
    protected void open(String password) throws MCryptoException {
        char[] secret = password != null ? password.toCharArray() : new char[0];
        try (InputStream in = new FileInputStream(path)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, secret);
            Enumeration<String> aliases = store.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (store.isKeyEntry(alias)) {
                    key = (PrivateKey) store.getKey(alias, secret);
                    certificate = (X509Certificate) store.getCertificate(alias);
                    return;
                }
            }
            throw new MCryptoException("no key in " + path);
        } catch (MCryptoException e) {
            throw e;
        } catch (Exception e) {
            throw new MCryptoException("can't open " + path, e);
        }
    }

    @Override
    public X509Certificate getX509Certificate() throws MCryptoException {
        if (certificate == null) {
            throw new MCryptoException("not logged in");
        }
        return certificate;
    }

    @Override
    public PrivateKey getPrivateKey() throws MCryptoException {
        if (key == null) {
            throw new MCryptoException("not logged in");
        }
        return key;
    }

    @Override
    public void logout() {
        key = null;
        certificate = null;
    }
}
