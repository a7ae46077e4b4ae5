package com.ralderia.security.cert.manager;

import com.ralderia.security.cert.impl.DefaultCertService;

/** Keeps the certificates the user can sign with, over the certificate service. */
public class CertManager {
    private final DefaultCertService service;

    public CertManager(DefaultCertService service) {
        this.service = service;
    }
}
