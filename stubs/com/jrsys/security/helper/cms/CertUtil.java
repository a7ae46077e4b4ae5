/*
 * Stand-in for com.jrsys.security.helper.cms.CertUtil of the jrsys MPKI SDK, which no registry
 * serves: a certificate's common name and e-mail address, read with Bouncy Castle.
 */
package com.jrsys.security.helper.cms;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

public final class CertUtil {
    private CertUtil() {
    }

    /** The subject's CN, or "" without one. */
    public static String getCommonName(X509Certificate certificate) {
        return subject(certificate, BCStyle.CN);
    }

    /** The subject's e-mail address, else the first e-mail of its alternative names, else "". */
    public static String getEmailFromCert(X509Certificate certificate) throws CertificateParsingException {
        String email = subject(certificate, BCStyle.EmailAddress);
        if (email.length() > 0) {
            return email;
        }
        Collection<List<?>> names = certificate.getSubjectAlternativeNames();
        if (names != null) {
            for (List<?> name : names) {
                if (Integer.valueOf(1).equals(name.get(0))) {
                    return (String) name.get(1);
                }
            }
        }
        return "";
    }

    private static String subject(X509Certificate certificate, ASN1ObjectIdentifier type) {
        RDN[] rdns = new X500Name(certificate.getSubjectX500Principal().getName()).getRDNs(type);
        return rdns.length > 0 ? IETFUtils.valueToString(rdns[0].getFirst().getValue()) : "";
    }
}
