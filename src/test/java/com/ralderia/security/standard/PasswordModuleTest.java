package com.ralderia.security.standard;

import static com.ralderia.security.SecurityTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.iab.AppSku;
import com.ralderia.read.imp.RD_ReadActivity;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** Protecting the open document with a password and removing it, through the More menu's entries. */
@RunWith(RobolectricTestRunner.class)
public class PasswordModuleTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Unpaid again; and the next purchase (of another test) is no fast click after this one's. */
    @After
    public void unpaid() throws InterruptedException {
        AppContext.getInstance().getPurchaseState().setPurchased(AppSku.PASSWORD.toString(), false);
        Thread.sleep(600);
    }

    /** An account token is stored (the purchase route, not the VIP sign-in); the protection is bought; the app is licensed. */
    private static void paidAndLicensed() {
        withToken();
        AppContext.getInstance().getPurchaseState().setPurchased(AppSku.PASSWORD.toString(), true);
        AppContext.getInstance().getLicenseManager().setValid(true);
    }

    private static void withToken() {
        AppContext.getInstance().getPreferences().putString("foxit_hm_foxitaccout", "foxit_hm_accesstoken", "token");
    }

    /** An entry of the More menu's "Protect" group (0 protect, 4 remove), after the last click has passed the fast-click guard. */
    private static void menu(int item) throws InterruptedException {
        Thread.sleep(600);
        AppContext.getInstance().getReader().getMainFrame().getMoreMenu().getGroup(3).getItem(item).getView().performClick();
    }

    /** Once the document has saved itself, Back closes the reader; the file is opened again. */
    private static void reopen(ActivityController<RD_ReadActivity> c, File file) throws InterruptedException {
        DM_Document doc = shown(file);
        until("saved", () -> !doc.isModified());
        c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        until("closed", () -> c.get().isFinishing());
        start(file);
    }

    /** "encrypted", "plain", or "unreadable" while it is being written. */
    private static String state(File file) {
        try (PDDocument pdf = Loader.loadPDF(file)) {
            return pdf.isEncrypted() ? "encrypted" : "plain";
        } catch (InvalidPasswordException e) {
            return "encrypted";
        } catch (java.io.IOException e) {
            return "unreadable";
        }
    }

    @Test
    public void aPasswordIsSetAndRemovedFromTheMenuAndTheFileOpensSo() throws Exception {
        File file = pdf(tmp.newFile("a.pdf"), null, null);
        ActivityController<RD_ReadActivity> c = start(file);
        shown(file);
        paidAndLicensed();

        menu(0);
        until("password asked", () -> form(R.string.rv_doc_encrpty_standard_password) != null);
        formOk(form(R.string.rv_doc_encrpty_standard_password), "secret");
        until("saved encrypted", () -> state(file).equals("encrypted"));
        try (PDDocument pdf = Loader.loadPDF(file, "secret")) {
            assertTrue(pdf.getCurrentAccessPermission().isOwnerPermission());
        }
        assertEquals(1, shown(file).getSecurityType());

        reopen(c, file);
        until("open password asked", () -> form(R.string.rv_tips_passworld) != null);
        formOk(form(R.string.rv_tips_passworld), "secret");
        DM_Document doc = shown(file);
        menu(4);
        until("saved without a password", () -> state(file).equals("plain"));
        assertEquals(0, doc.getSecurityType());

        reopen(c, file);
        shown(file);
        assertNull("no password asked", form(R.string.rv_tips_passworld));
    }

    @Test
    public void removingAsksTheOwnerPasswordOfAUserAndAWrongOneChangesNothing() throws Exception {
        File file = pdf(tmp.newFile("b.pdf"), "user", "owner");
        start(file);
        until("open password asked", () -> form(R.string.rv_tips_passworld) != null);
        formOk(form(R.string.rv_tips_passworld), "user");
        DM_Document doc = shown(file);
        assertFalse(doc.isOwner());
        paidAndLicensed();
        byte[] before = Files.readAllBytes(file.toPath());

        menu(4);
        until("owner password asked", () -> form(R.string.rv_doc_encrpty_standard_ownerpassword) != null);
        Dialog owner = form(R.string.rv_doc_encrpty_standard_ownerpassword);
        formOk(owner, "user");
        until("refused", () -> RuntimeEnvironment.getApplication().getString(R.string.rv_doc_encrpty_standard_ownerpassword_failed)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertTrue("still asking", owner.isShowing());
        assertTrue(java.util.Arrays.equals(before, Files.readAllBytes(file.toPath())));

        formOk(owner, "owner");
        until("saved without a password", () -> state(file).equals("plain"));
        assertFalse(owner.isShowing());
    }

    @Test
    public void aUserMayPrintAsTheFilesPrintBitsAllow() throws Exception {
        File file = pdf(tmp.newFile("e.pdf"), "user", "owner");
        start(file);
        until("open password asked", () -> form(R.string.rv_tips_passworld) != null);
        formOk(form(R.string.rv_tips_passworld), "user");
        assertFalse(shown(file).isOwner());
        StandardSecurityHandler handler = (StandardSecurityHandler) AppContext.getInstance().getReader().getSecurityManager().getSecurityHandler("Standard");
        assertTrue("print (bit 3)", handler.canPrint(4));
        assertFalse("high-quality print needs bit 12", handler.canPrintHighQuality(4));
        assertTrue("print and high-quality print (bits 3, 12)", handler.canPrintHighQuality(4 | 0x800));
    }

    @Test
    public void bothEntriesCloseTheMenuAsTheyAreChosen() throws Exception {
        File file = pdf(tmp.newFile("d.pdf"), null, null);
        start(file);
        shown(file);
        paidAndLicensed();
        Dialog more = AppContext.getInstance().getReader().getMainFrame().getMorePopup();
        for (int item : new int[] { 4, 0 }) {
            more.show();
            menu(item);
            assertFalse("menu closed", more.isShowing());
        }
        until("password asked", () -> form(R.string.rv_doc_encrpty_standard_password) != null);
    }

    @Test
    public void withoutThePurchaseOrTheLicenceNothingIsAsked() throws Exception {
        File file = pdf(tmp.newFile("c.pdf"), null, null);
        start(file);
        shown(file);
        withToken();
        AppContext.getInstance().getLicenseManager().setValid(true);
        menu(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull("unpaid", form(R.string.rv_doc_encrpty_standard_password));
        AppContext.getInstance().getPurchaseState().setPurchased(AppSku.PASSWORD.toString(), true);
        AppContext.getInstance().getLicenseManager().setValid(false);
        menu(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull("unlicensed", form(R.string.rv_doc_encrpty_standard_password));
        assertEquals("plain", state(file));
    }
}
