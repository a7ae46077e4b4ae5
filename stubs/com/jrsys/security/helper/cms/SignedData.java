/*
 * Stand-in for com.jrsys.security.helper.cms.SignedData of the jrsys MPKI SDK, which no registry
 * serves: detached CMS (PKCS#7) signatures over a digest the caller made, done with Bouncy Castle.
 * The digest is SHA-256; the signature is SHA256withRSA (or with ECDSA for an EC key) over signed
 * attributes that hold the digest and the signing time, with the signer's certificate included.
 */
package com.jrsys.security.helper.cms;

import com.jrsys.mpki.MCrypto;
import com.jrsys.mpki.MCryptoException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SignedData {

    /** A detached CMS signature of the digest (SHA-256 of the content) with the credential's key. */
    public byte[] generateSignedDataFromDigest(MCrypto mcrypto, byte[] digest, X509Certificate certificate)
            throws MCryptoException {
        try {
            PrivateKey key = mcrypto.getPrivateKey();
            ASN1EncodableVector attributes = new ASN1EncodableVector();
            attributes.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(digest))));
            String algorithm = "EC".equals(key.getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA";
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(attributes)))
                    .build(new JcaContentSignerBuilder(algorithm).build(key), certificate));
            generator.addCertificates(new JcaCertStore(Collections.singletonList(certificate)));
            return generator.generate(new CMSAbsentContent(), false).getEncoded();
        } catch (Exception e) {
            throw new MCryptoException("can't sign", e);
        }
    }

    /** The certificates of the signature's signers (the content is not needed for that). */
    public List getSignerCertificates(InputStream signature, InputStream content) throws CertificateException, IOException {
        try {
            CMSSignedData data = new CMSSignedData(contentInfo(readAll(signature)));
            List<X509Certificate> certificates = new ArrayList<X509Certificate>();
            JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
            for (SignerInformation signer : data.getSignerInfos().getSigners()) {
                for (Object holder : data.getCertificates().getMatches(signer.getSID())) {
                    certificates.add(converter.getCertificate((X509CertificateHolder) holder));
                }
            }
            return certificates;
        } catch (CMSException e) {
            throw new CertificateException(e);
        } finally {
            content.close();
        }
    }

    /**
     * Whether the signature was made by the certificate's key over exactly this digest (SHA-256 of
     * the content): its signed digest equals the one given and its signature verifies.
     */
    public boolean contentDigestEquals(byte[] signature, X509Certificate certificate, byte[] digest) throws Exception {
        CMSSignedData data = new CMSSignedData(Collections.singletonMap(NISTObjectIdentifiers.id_sha256, digest), contentInfo(signature));
        for (SignerInformation signer : data.getSignerInfos().getSigners()) {
            try {
                if (signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate))) {
                    return true;
                }
            } catch (CMSException e) {
                // another digest, or another signer's key
            }
        }
        return false;
    }

    /** The signature's first ASN.1 object: a PDF keeps it zero-padded to its reserved size. */
    private static ContentInfo contentInfo(byte[] signature) throws IOException {
        try (ASN1InputStream in = new ASN1InputStream(signature)) {
            return ContentInfo.getInstance(in.readObject());
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
