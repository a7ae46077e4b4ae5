/*
 * Implements the certificate service over the jrsys MPKI library: it signs digests with a PFX
 * keystore, verifies CMS signatures and reads certificate details into CertInfo. open must come
 * before addCredential or signDigest, because it sets the ready flag, creates fresh collections
 * and stores the mode; close clears them, after which those calls return Error. In mode 4, signing
 * unlocks a stored keystore with its password and passes the signed data to the callback.
 * Verification takes the signer certificate from the signature, reports whether the digest
 * matches, then fills a CertInfo that includes a status string resource resolved by a remote
 * validation service.
 */
package com.ralderia.security.cert.impl;

import android.content.Context;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.LogUtil;
import com.ralderia.app.util.CommonUtil;
import com.ralderia.security.cert.CERT_Error;
import com.ralderia.security.cert.CertCallback;
import com.ralderia.security.cert.CertService;
import com.jrsys.mpki.MCrypto;
import com.jrsys.mpki.MCryptoException;
import com.jrsys.mpki.MCryptoPFXImpl;
import com.jrsys.security.helper.cms.CertUtil;
import com.jrsys.security.helper.cms.SignedData;
import com.jrsys.service.VAService;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Certificate service backed by the jrsys MPKI library.
 */
public class DefaultCertService implements CertService {

    private boolean ready;

    /**
     * Maps each keystore path to its password; adding the same path again replaces the earlier
     * password.
     */
    private Map<String, String> credentials;
    private List<String> aliases;
    private List<String> entries;
    private Context context = AppContext.getInstance().getContext();

    /**
     * Chooses the branch in signDigest. Only 4 does any work, and close resets the mode to 0.
     */
    private int mode;

    @Override
    public CERT_Error open(int mode) {
        ready = true;

        credentials = new HashMap<String, String>();
        aliases = new ArrayList<String>();
        entries = new ArrayList<String>();

        this.mode = mode;

        return CERT_Error.Success;
    }

    @Override
    public CERT_Error close() {
        ready = false;

        credentials = null;
        aliases = null;
        entries = null;
        this.mode = 0;

        return CERT_Error.Success;
    }

    @Override
    public CERT_Error addCredential(String path, String password) {
        if (!ready)
            return CERT_Error.Error;

        credentials.put(path, password);

        return CERT_Error.Success;
    }

    /**
     * Copies display fields from the certificate; the serial number is rendered in hex, so serial
     * 255 becomes "ff".
     */
    private void fillCertInfo(X509Certificate x509Certificate, CertInfo certInfo) throws CertificateEncodingException, CertificateParsingException {
        certInfo.commonName = CertUtil.getCommonName(x509Certificate);
        certInfo.serialNumber = x509Certificate.getSerialNumber().toString(16);
        certInfo.subject = x509Certificate.getSubjectX500Principal().getName();
        certInfo.email = CertUtil.getEmailFromCert(x509Certificate);
        certInfo.validFrom = CommonUtil.formatTimeDate(x509Certificate.getNotBefore());
        certInfo.validTo = CommonUtil.formatTimeDate(x509Certificate.getNotAfter());
        // Each bit adds its boolean text, so bits {true,false} give "truefalse"; when the
        // certificate has no issuer ID the field stays empty.
        certInfo.issuerUniqueId = "";
        boolean[] issuerUniqueID = x509Certificate.getIssuerUniqueID();
        if (issuerUniqueID != null) {
            for (int i = 0; i < issuerUniqueID.length; i++) {
                certInfo.issuerUniqueId += issuerUniqueID[i];
            }
        }
        // checkValidity throws outside the validity window. Only an expired certificate sets
        // expired to true; a not-yet-valid one sets false, and a currently valid one leaves the
        // field unchanged.
        try {
            x509Certificate.checkValidity();
        } catch (CertificateExpiredException e) {
            certInfo.expired = true;
        } catch (CertificateNotYetValidException e) {
            certInfo.expired = false;
        }
        certInfo.issuer = x509Certificate.getIssuerX500Principal().toString();

        certInfo.keyUsage = x509Certificate.getKeyUsage();
        // Builds a debug string such as "1 0 1 " from the key usage bits, but log discards it.
        if (null != certInfo.keyUsage) {
            String str = "";
            for (int i = 0; i < certInfo.keyUsage.length; i++) {
                str += (certInfo.keyUsage[i] ? 1 : 0) + " ";
            }
            log("keyUsage:" + str);
        }
    }

    @Override
    public CERT_Error signDigest(byte[] digest, CertCallback callback) {
        if (!ready)
            return CERT_Error.Error;

        // Any mode other than 4, including 1, returns Success without calling the callback.
        switch (mode) {
            case 1:
                break;
            case 4: {
                // PFX mode: sign with the first registered credential
                if (credentials.size() <= 0) {
                    return CERT_Error.Error;
                }
                MCrypto mcrypto;
                // Uses whichever entry the HashMap iterator yields first; with several credentials
                // this need not be the one added first.
                Iterator<Map.Entry<String, String>> iterator = credentials.entrySet().iterator();
                try {
                    String path = "";
                    String password = "";
                    if (iterator.hasNext()) {
                        Map.Entry<String, String> entry = iterator.next();
                        path = entry.getKey();
                        password = entry.getValue();
                    }
                    // Order matters: init loads the license file, login unlocks the keystore with
                    // the password, and only then can generateSignedDataFromDigest use the key.
                    // Result code 1 carries the signed bytes.
                    mcrypto = new MCryptoPFXImpl(context, path);
                    mcrypto.init("license-foxitreader.properties");
                    mcrypto.login(password);
                    callback.onResult(1, new SignedData().generateSignedDataFromDigest(mcrypto, digest, mcrypto.getX509Certificate()));
                    mcrypto.logout();
                    mcrypto.disconnect();
                } catch (MCryptoException e) {
                    e.printStackTrace();
                    return CERT_Error.MCryptoError;
                } catch (Exception e) {
                    LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                    e.printStackTrace();
                    return CERT_Error.MCryptoError;
                }
            }
            break;
        }
        return CERT_Error.Success;
    }

    @Override
    public CERT_Error verifySignature(byte[] digest, byte[] signature, CertCallback callback) {
        try {
            SignedData signedData = new SignedData();
            // Signer certificates are read from the signature bytes together with the document
            // that is currently open, whose descriptor title is opened as a file path.
            List list = signedData.getSignerCertificates(new ByteArrayInputStream(signature),
                    new FileInputStream(AppContext.getInstance().getReader().getDocumentManager().getCurrentDocument().getFileDescriptor().title));
            if (list != null && list.size() > 0) {
                X509Certificate certificate = (X509Certificate) list.get(0);
                // The callback gets code 0 with the digest-match result, then code 1 with the
                // certificate details, in that order.
                callback.onResult(0, Boolean.valueOf(signedData.contentDigestEquals(signature, certificate, digest)));
                CertInfo certInfo = new CertInfo();
                fillCertInfo(certificate, certInfo);
                // Involves a network call to the validation service, so verification waits on it.
                certInfo.statusResId = getVerifyStatus(certificate);
                callback.onResult(1, certInfo);
            } else {
                return CERT_Error.Error;
            }
        } catch (CertificateException e) {
            e.printStackTrace();
            return CERT_Error.MCryptoError;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return CERT_Error.Error;
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            e.printStackTrace();
            // Unexpected failures also pass their message to the callback as code 2 before
            // returning MCryptoError.
            callback.onResult(2, e.getLocalizedMessage());
            return CERT_Error.MCryptoError;
        }
        return CERT_Error.Success;
    }

    private int getVerifyStatus(X509Certificate certificate) {
        VAService vaService = new VAService("http://www.jrsys.com.tw/jrsysva3/VAService");
        try {
            // The service returns the status as text, which is parsed to an int; a non-numeric
            // reply throws and ends at the unknown status.
            int code = Integer.parseInt(vaService.getCertificateVerifyStatus("YOUR_VA_SERVICE_ACCOUNT", new String(com.jrsys.bouncycastle.util.encoders.Base64.encode(certificate.getEncoded())), false));
            log("code:" + code);
            // Codes 3, 4 and any other value have no case here and fall through to the unknown
            // status.
            switch (code) {
                case 0://这个证书是正常的
                    return AppResource.getResId(AppResource.R2.string, "R.string.rv_security_dsg_cert_status_norm", R.string.rv_security_dsg_cert_status_norm);
                case 1://这个证书格式错误
                    return AppResource.getResId(AppResource.R2.string, "R.string.rv_security_dsg_cert_status_formatError", R.string.rv_security_dsg_cert_status_formatError);
                case 2://发证Root CA的证书 (不在发证中心验证)
                    return AppResource.getResId(AppResource.R2.string, "R.string.rv_security_dsg_cert_status_withoutCA", R.string.rv_security_dsg_cert_status_withoutCA);
                case 5://Issued by issuer, but the signature values are not legal
                    return AppResource.getResId(AppResource.R2.string, "R.string.rv_security_dsg_cert_status_signValuesNotLegal", R.string.rv_security_dsg_cert_status_signValuesNotLegal);
                case 6://过期
                    return AppResource.getResId(AppResource.R2.string, "R.string.rv_security_dsg_cert_status_expired", R.string.rv_security_dsg_cert_status_expired);
                case 7://停用
                    return AppResource.getResId(AppResource.R2.string, "R.string.rv_security_dsg_cert_status_stoped", R.string.rv_security_dsg_cert_status_stoped);
                case 8://不可签章
                    return AppResource.getResId(AppResource.R2.string, "R.string.rv_security_dsg_cert_status_connotSign", R.string.rv_security_dsg_cert_status_connotSign);
                case 9://CA 停止签发
                    return AppResource.getResId(AppResource.R2.string, "R.string.rv_security_dsg_cert_status_discontinuedCA", R.string.rv_security_dsg_cert_status_discontinuedCA);
            }
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            e.printStackTrace();
        }
        return AppResource.getResId(AppResource.R2.string, "R.string.rv_security_dsg_cert_status_unknown", R.string.rv_security_dsg_cert_status_unknown);
    }

    // Debug output hook; does nothing.
    private void log(Object msg) {
    }

    /**
     * Returns null when the keystore cannot be opened or the password is rejected, because
     * certInfo is assigned only after login and reading the certificate succeed.
     */
    public CertInfo readPfxCertificate(String path, String password) {
        CertInfo certInfo = null;
        MCryptoPFXImpl mcrypto;
        try {
            mcrypto = new MCryptoPFXImpl(context, path);
            mcrypto.init("license-foxitreader.properties");
            mcrypto.login(password);
            X509Certificate x509Certificate = mcrypto.getX509Certificate();
            certInfo = new CertInfo();
            fillCertInfo(x509Certificate, certInfo);
            mcrypto.logout();
            mcrypto.disconnect();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        } catch (CertificateParsingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            e.printStackTrace();
        }
        return certInfo;
    }

    /**
     * Public wrapper for callers that cannot handle the checked exceptions; if one is thrown,
     * certInfo may be left partly filled.
     */
    public void fillCertInfoSafe(X509Certificate x509Certificate, CertInfo certInfo) {
        try {
            fillCertInfo(x509Certificate, certInfo);
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        } catch (CertificateParsingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses a single X.509 certificate file and returns null on any failure, for example when the
     * file is missing or is not a certificate.
     */
    public CertInfo readCertFile(String filePath) {
        CertInfo certInfo = null;
        try {
            InputStream inputStream = new FileInputStream(filePath);
            try {
                CertificateFactory cf;
                cf = CertificateFactory.getInstance("X.509");
                X509Certificate x509Certificate = (X509Certificate) cf.generateCertificate(inputStream);
                certInfo = new CertInfo();
                fillCertInfo(x509Certificate, certInfo);
            } finally {
                inputStream.close();
            }
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            e.printStackTrace();
        }
        return certInfo;
    }
}
