package com.ralderia.security.dsignature;

import android.content.Context;

import com.ralderia.app.common.AppParams;
import com.ralderia.doc.nativ.DN_FileAccess;
import com.ralderia.security.cert.CERT_Error;
import com.ralderia.security.cert.CertCallback;
import com.ralderia.security.cert.impl.DefaultCertService;
import com.ralderia.security.cert.info.CertInfo;
import com.ralderia.security.cert.manager.CertStore;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * The signature module's work on the file the engine hands over: the SHA-256 digest of the byte
 * ranges a signature covers (pairs of offset and length), signed with the chosen certificate or
 * checked against a signature through the certificate service.
 */
class SignatureEngine {
    /** Verification results: valid, valid with changes after signing, not valid, can't be checked. */
    static final int VALID = 0;
    static final int VALID_CHANGED = 2;
    static final int INVALID = 3;
    static final int UNCHECKED = -2;

    private final DefaultCertService service;

    SignatureEngine(Context context, DefaultCertService service) {
        this.service = service;
    }

    /** The CMS signature of the ranges with the store's certificate; null without one or on failure. */
    byte[] sign(DN_FileAccess file, ArrayList byteRange, CertStore store) {
        if (store == null) {
            return null;
        }
        byte[] digest = digest(file, byteRange);
        final byte[][] signature = new byte[1][];
        service.open(4);
        service.addCredential(store.path, store.password);
        CERT_Error error = service.signDigest(digest, new CertCallback() {
            @Override
            public void onResult(int index, Object value) {
                if (index == 1) {
                    signature[0] = (byte[]) value;
                }
            }
        });
        service.close();
        return error == CERT_Error.Success ? signature[0] : null;
    }

    /**
     * Checks the signature over the ranges: result slot 2 gets VALID, VALID_CHANGED (the file goes
     * on after the signed ranges), INVALID or UNCHECKED, slot 3 the signer's certificate. 0 when it
     * could be checked.
     */
    int verify(DN_FileAccess file, ArrayList byteRange, byte[] content, AppParams result) {
        final Object[] answers = new Object[3];
        CERT_Error error = service.verifySignature(digest(file, byteRange), content, new CertCallback() {
            @Override
            public void onResult(int index, Object value) {
                answers[index] = value;
            }
        });
        if (error != CERT_Error.Success || answers[0] == null) {
            result.setValue(2, UNCHECKED);
            return 1;
        }
        int end = (Integer) byteRange.get(byteRange.size() - 2) + (Integer) byteRange.get(byteRange.size() - 1);
        if (!(Boolean) answers[0]) {
            result.setValue(2, INVALID);
        } else {
            result.setValue(2, end == file.getSize() ? VALID : VALID_CHANGED);
        }
        result.setValue(3, certInfo((com.ralderia.security.cert.impl.CertInfo) answers[1]));
        return 0;
    }

    private static CertInfo certInfo(com.ralderia.security.cert.impl.CertInfo read) {
        CertInfo info = new CertInfo();
        info.publisher = read.issuer;
        info.serialNumber = read.serialNumber;
        info.validityStart = read.validFrom;
        info.validityEnd = read.validTo;
        info.emailAddress = read.email;
        info.statusResId = read.statusResId;
        return info;
    }

    private static byte[] digest(DN_FileAccess file, ArrayList byteRange) {
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[64 * 1024];
            for (int i = 0; i + 1 < byteRange.size(); i += 2) {
                int offset = (Integer) byteRange.get(i);
                int left = (Integer) byteRange.get(i + 1);
                while (left > 0) {
                    int n = file.readBlock(offset, buffer, 0, Math.min(buffer.length, left));
                    if (n <= 0) {
                        break;
                    }
                    sha256.update(buffer, 0, n);
                    offset += n;
                    left -= n;
                }
            }
            return sha256.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
