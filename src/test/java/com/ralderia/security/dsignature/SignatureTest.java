package com.ralderia.security.dsignature;

import static com.ralderia.security.SecurityTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.foxit.mobile.pdf.lite.R;
import com.jrsys.mpki.MCrypto;
import com.ralderia.app.AppContext;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.iab.AppSku;
import com.ralderia.read.imp.RD_ReadActivity;
import com.ralderia.view.propertybar.PropertyBar;
import com.ralderia.view.propertybar.imp.PropertyBarImpl;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;

/** Signing a page from the text selection's "Signature" item with a PKCS#12 certificate found on the device, and verifying the signature by tapping it. */
@RunWith(RobolectricTestRunner.class)
public class SignatureTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ActivityController<RD_ReadActivity> c;

    @After
    public void closeTheLicence() {
        MCrypto.setLicenseValid(false);
    }

    /** A PKCS#12 file with a self-signed RSA certificate for "Test Signer". */
    private File p12(String password) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Test Signer,E=signer@example.com");
        X509CertificateHolder holder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(4711),
                new Date(System.currentTimeMillis() - 86400000L), new Date(System.currentTimeMillis() + 86400000L * 365), name,
                keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()));
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(holder);
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("signer", keys.getPrivate(), password.toCharArray(), new X509Certificate[] { certificate });
        File file = new File(Environment.getExternalStorageDirectory(), "signer-" + System.nanoTime() + ".p12");
        try (FileOutputStream out = new FileOutputStream(file)) {
            store.store(out, password.toCharArray());
        }
        return file;
    }

    /**
     * The user long-presses a blank place of page 1 (at 100, 300), picks "Signature", writes, leaves the tool with Back,
     * chooses the PKCS#12 file (made by the test with the password) and types the given password; the form is returned.
     */
    private Dialog signFromMenu(String password, String typed) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String path = p12(password).getPath();
        until("page loaded", () -> AppContext.getInstance().getReader().getDocView().getDocument().getPage(0) != null);
        touch(0, 700, 100, 300);
        PropertyBarImpl.getInstance().getContentView().findViewWithTag(12).performClick();
        touch(0, 50, 110, 280, 150, 295, 190, 285);
        c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ListView list = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        until("certificate found", () -> list.getCount() == 1);
        assertEquals(path, list.getItemAtPosition(0));
        shadowOf(list).performItemClick(0);
        until("password asked", () -> form(R.string.rv_security_dsg_cert_password) != null);
        Dialog form = form(R.string.rv_security_dsg_cert_password);
        formOk(form, typed);
        return form;
    }

    private static PDSignature signature(File file) {
        try (PDDocument pdf = Loader.loadPDF(file)) {
            return pdf.getLastSignatureDictionary();
        } catch (java.io.IOException e) {
            return null;
        }
    }

    private static void refused() throws InterruptedException {
        until("refused", () -> text(R.string.rv_security_dsg_cert_password_failed).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The document shown again, as a reader opening the signed file; its signature's widget. */
    private DM_Annot reopenedSignature(File file) throws Exception {
        c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        until("closed", () -> c.get().isFinishing());
        start(file);
        DM_Document doc = shown(file);
        until("page loaded", () -> doc.getPage(0) != null && doc.getPage(0).getAnnotCount() > 0);
        DM_Page page = doc.getPage(0);
        return page.getAnnot(0);
    }

    /** The user taps the signature field (with the form licence and the subscription) and picks verify on its bar. */
    private static String verifyShown(DM_Annot annot) throws Exception {
        AppContext.getInstance().getPurchaseState().setPurchased(AppSku.FOXIT_SUBSCRIBE_ALL.toString(), true);
        AppContext.getInstance().getLicenseManager().setValid(true);
        PropertyBar bar = AppContext.getInstance().getReader().getMainFrame().getPropertyBar();
        touch(0, 50, annot.getBBox().toRectF().centerX(), annot.getBBox().toRectF().centerY());
        until("verify offered", () -> bar.isShowing() && PropertyBarImpl.getInstance().getContentView().findViewWithTag(16) != null);
        PropertyBarImpl.getInstance().getContentView().findViewWithTag(16).performClick();
        assertFalse("the bar goes with the selection", bar.isShowing());
        until("result shown", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.rv_security_dsg_verify_result) != null;
        });
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.rv_security_dsg_verify_result)).getText().toString();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void aPageIsSignedFromTheMenuWithAPkcs12CertificateAndTappingItVerifiesIt() throws Exception {
        File file = pdf(tmp.newFile("a.pdf"), null, null);
        c = start(file);
        shown(file);
        MCrypto.setLicenseValid(true);
        Dialog form = signFromMenu("p12-secret", "wrong");
        refused();
        assertTrue("still asking", form.isShowing());
        assertNull(signature(file));
        formOk(form, "p12-secret");
        until("signed", () -> signature(file) != null);

        byte[] bytes = Files.readAllBytes(file.toPath());
        try (PDDocument pdf = Loader.loadPDF(bytes)) {
            PDSignature signature = pdf.getLastSignatureDictionary();
            assertEquals("adbe.pkcs7.detached", signature.getSubFilter());
            PDRectangle box = pdf.getPage(0).getAnnotations().get(0).getRectangle();
            assertEquals("at the place asked for", 100, box.getLowerLeftX(), 1);
            assertEquals(300, box.getUpperRightY(), 1);
            assertTrue("as wide as the handwriting", box.getWidth() > 80);
            assertTrue(pdf.getPage(0).getAnnotations().get(0).getAppearance().getNormalAppearance().getAppearanceStream()
                    .getResources().getXObjectNames().iterator().hasNext());
            CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(bytes)),
                    ContentInfo.getInstance(new ASN1InputStream(signature.getContents(bytes)).readObject()));
            SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
            X509CertificateHolder certificate = (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID()).iterator().next();
            assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
            assertTrue(certificate.getSubject().toString().contains("CN=Test Signer"));
        }

        String shown = verifyShown(reopenedSignature(file));
        assertTrue(shown, shown.startsWith(text(R.string.rv_security_dsg_verify_valid)));
        assertTrue(shown, shown.contains("CN=Test Signer"));
        assertTrue(shown, shown.contains("1267"));
        assertTrue(shown, shown.contains(text(R.string.rv_security_dsg_cert_status) + text(R.string.rv_security_dsg_cert_status_unknown)));
        assertEquals(1, AppContext.getInstance().getSignatureResults().results.get(AppContext.getInstance().getSignatureResults().results.size() - 1).status);
    }

    @Test
    public void withoutTheSdkLicenceNothingIsSignedAndAChangedFileIsNotValid() throws Exception {
        File file = pdf(tmp.newFile("b.pdf"), null, null);
        c = start(file);
        shown(file);
        byte[] before = Files.readAllBytes(file.toPath());
        Dialog form = signFromMenu("p12-secret", "p12-secret");
        refused();
        assertTrue(java.util.Arrays.equals(before, Files.readAllBytes(file.toPath())));

        MCrypto.setLicenseValid(true);
        formOk(form, "p12-secret");
        until("signed", () -> signature(file) != null);
        DM_Annot annot = reopenedSignature(file);
        byte[] bytes = Files.readAllBytes(file.toPath());
        int at = new String(bytes, "ISO-8859-1").indexOf("/MediaBox");
        bytes[at + 1] = 'N';
        Files.write(file.toPath(), bytes);
        String shown = verifyShown(annot);
        assertTrue(shown, shown.startsWith(text(R.string.rv_security_dsg_verify_invalid)));
    }
}
