package com.ralderia.security.cert.info;

/** A signer's certificate as the signature's verification shows it. */
public class CertInfo {
    public String publisher;
    public String serialNumber;
    public String validityStart;
    public String validityEnd;
    public String emailAddress;
    /** The string id of the certificate's status. */
    public int statusResId;
}
