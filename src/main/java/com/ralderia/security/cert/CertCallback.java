package com.ralderia.security.cert;

/**
 * Answers of a certificate service call, numbered: signing gives 1 with the signature bytes;
 * verifying gives 0 with whether the signature is valid, 1 with the signer's certificate
 * information, 2 with the reason of a failure.
 */
public interface CertCallback {
    void onResult(int index, Object value);
}
