package com.ralderia.security.cert;

/**
 * Signs digests with a signing credential and verifies signatures. open chooses where the
 * credentials come from (4: certificate files with their passwords), close forgets them.
 */
public interface CertService {
    CERT_Error open(int mode);

    CERT_Error close();

    CERT_Error addCredential(String path, String password);

    CERT_Error signDigest(byte[] digest, CertCallback callback);

    CERT_Error verifySignature(byte[] digest, byte[] signature, CertCallback callback);
}
