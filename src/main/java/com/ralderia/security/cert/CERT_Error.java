package com.ralderia.security.cert;

/** The result of a certificate service call. */
public enum CERT_Error {
    Success,
    Error,
    MCryptoError
}
