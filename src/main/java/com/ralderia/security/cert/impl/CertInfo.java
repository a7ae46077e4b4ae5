package com.ralderia.security.cert.impl;

/** What the certificate service reads from a certificate. */
public class CertInfo {
    public String commonName;
    public String serialNumber;
    public String subject;
    public String email;
    public String validFrom;
    public String validTo;
    public String issuerUniqueId;
    public String issuer;
    public boolean expired;
    public boolean[] keyUsage;
    /** The string id of the certificate's status. */
    public int statusResId;
}
