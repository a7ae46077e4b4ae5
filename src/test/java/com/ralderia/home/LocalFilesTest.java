package com.ralderia.home;

import static com.ralderia.home.Home.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.common.HistoryManager;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.permission.PermissionHelper;
import com.ralderia.read.imp.RD_ReadActivity;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** The launcher and the local files module: list, open, rename, delete, copy, move, folders. */
@RunWith(RobolectricTestRunner.class)
public class LocalFilesTest {
    @Test
    public void launcherShowsTheHomeModulesWithThePdfsOfTheStorage() throws Exception {
        pdf("AppDocs/b.pdf");
        pdf("Books/a.pdf");
        sd("Books/notes.txt").createNewFile();
        HomeActivity home = start();
        assertEquals("local", home.getActiveModule().getName());
        until("the guide copied and listed", () -> list(home).size() == 3); // the guide is copied in the background
        assertEquals(new java.util.HashSet<>(Arrays.asList("a.pdf", "b.pdf", "Get Started.pdf")), new java.util.HashSet<>(list(home)));
        assertEquals("PDF files", ((android.widget.TextView) find(home.findViewById(R.id.fb_local_item_document), android.widget.TextView.class)).getText().toString());
        android.view.ViewGroup tabs = (android.view.ViewGroup) ((android.view.ViewGroup) home.getRootView()).getChildAt(2);
        assertEquals("local", ((Button) tabs.getChildAt(0)).getText().toString());
        assertEquals("recent", ((Button) tabs.getChildAt(1)).getText().toString());
        for (int id : new int[] {R.id.fb_local_item_search, R.id.fb_local_item_add, R.id.fb_local_item_more}) {
            android.graphics.drawable.Drawable image = find(home.findViewById(id), android.widget.ImageView.class).getDrawable();
            assertTrue("a placeholder that shows and has states", image.getIntrinsicWidth() > 0 && image.isStateful());
            assertFalse("a word", find(home.findViewById(id), android.widget.TextView.class).getText().toString().isEmpty());
        }
    }

    @Test
    public void speechDataThatFailsToCopyIsNotLeftHalfDone() throws Exception {
        start(); // this build bundles no speech data, so its copy fails when the asset is read
        until("the guide copied, after the speech data", () -> sd("AppDocs/Get Started.pdf").exists());
        assertFalse(sd("AppDocs/bd_etts_speech_female.dat").exists());
    }

    @Test
    public void theMoreMenuOpensTheSettings() throws Exception {
        HomeActivity home = start();
        tap(home, R.id.fb_local_item_more);
        choose(R.id.hm_file_menu_settings);
        assertEquals(com.ralderia.app.config.SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappingAPdfOpensItInTheReader() throws Exception {
        File file = pdf("Books/a.pdf");
        HomeActivity home = start();
        tapRow(home, "a.pdf");
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(RD_ReadActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(file.getPath(), started.getStringExtra("filePath"));
        assertEquals(file.getParent(), app().getPreferences().getString("default", "local_last_path", null));
    }

    @Test
    public void renameInEditModeRenamesTheFileAndItsRecentEntry() throws Exception {
        File file = pdf("Books/a.pdf");
        app().getHistoryManager().addToHistory(new HistoryManager.HistoryItem(file.getPath(), "", "", "", "", new com.ralderia.doc.DocView.ViewState()));
        HomeActivity home = start();
        tap(home, R.id.fb_local_item_more);
        choose(R.id.hm_file_menu_multi_choice);
        tap(rowView(home, "a.pdf").findViewById(R.id.fb_item_checkbox));
        tap(home, R.id.fb_local_item_rename);
        ((EditText) dialog().findViewById(R.id.form_dialog_input)).setText("c.pdf");
        tap(dialog().findViewById(R.id.form_dialog_ok));
        until("renamed", () -> list(home).contains("c.pdf"));
        assertFalse(file.exists());
        assertTrue(sd("Books/c.pdf").exists());
        assertEquals(sd("Books/c.pdf").getPath(), app().getHistoryManager().getHistory().get(0).getPath());
    }

    @Test
    public void deleteAsksAndDeletesTheCheckedFiles() throws Exception {
        File a = pdf("Books/a.pdf");
        File b = pdf("Books/b.pdf");
        File c = pdf("Books/c.pdf");
        app().getHistoryManager().addToHistory(new HistoryManager.HistoryItem(a.getPath(), "", "", "", "", new com.ralderia.doc.DocView.ViewState()));
        app().getHistoryManager().addToHistory(new HistoryManager.HistoryItem(c.getPath(), "", "", "", "", new com.ralderia.doc.DocView.ViewState()));
        HomeActivity home = start();
        tap(home, R.id.fb_local_item_more);
        choose(R.id.hm_file_menu_multi_choice);
        tap(rowView(home, "a.pdf").findViewById(R.id.fb_item_checkbox));
        tap(rowView(home, "b.pdf").findViewById(R.id.fb_item_checkbox));
        tap(home, R.id.fb_local_item_delete);
        tap(dialog().findViewById(R.id.form_dialog_ok));
        until("deleted", () -> !list(home).contains("a.pdf") && !list(home).contains("b.pdf") && list(home).contains("c.pdf"));
        assertFalse(a.exists());
        assertFalse(b.exists());
        assertNull(app().getHistoryManager().findByPath(a.getPath()));
        assertNotNull(app().getHistoryManager().findByPath(c.getPath()));
    }

    @Test
    public void deletingAFavoriteKeepsTheFavoritesShown() throws Exception {
        File a = pdf("Books/a.pdf");
        File b = pdf("Books/b.pdf");
        app().getPreferences().putString("favorite", "paths", a.getPath() + "\n" + b.getPath());
        HomeActivity home = start();
        tap(home, R.id.fb_local_item_document);
        choose(R.id.hm_file_show_favor);
        android.view.View row = rowView(home, "a.pdf");
        tap(row.findViewById(R.id.fb_item_func));
        tap(row.findViewById(R.id.fb_item_delete_layout));
        tap(dialog().findViewById(R.id.form_dialog_ok));
        until("deleted", () -> !a.exists());
        idle();
        assertEquals(Arrays.asList("b.pdf"), list(home));
    }

    @Test
    public void folderListMovesACheckedFileToThePickedFolderAndBackGoesUp() throws Exception {
        File file = pdf("AppDocs/a.pdf");
        sd("Target/x").mkdirs();
        HomeActivity home = start();
        tap(home, R.id.fb_local_item_document);
        choose(R.id.hm_file_show_normal);
        assertEquals(Arrays.asList("a.pdf", "Get Started.pdf"), list(home));
        sendCheckedFile(home, "a.pdf", R.id.fb_local_item_move, "Target/");
        until("moved", () -> sd("Target/a.pdf").exists());
        assertFalse(file.exists());
        back(home);
        assertFalse(list(home).contains("a.pdf"));
        back(home);
        assertTrue(list(home).containsAll(Arrays.asList("AppDocs", "Target")));
    }

    @Test
    public void copyingACheckedFileIntoItsOwnFolderKeepsIt() throws Exception {
        File file = pdf("AppDocs/a.pdf");
        long size = file.length();
        HomeActivity home = start();
        tap(home, R.id.fb_local_item_document);
        choose(R.id.hm_file_show_normal);
        sendCheckedFile(home, "a.pdf", R.id.fb_local_item_copy, "AppDocs/");
        android.app.Dialog copying = dialog();
        until("copied", () -> !copying.isShowing());
        assertEquals(size, file.length());
    }

    /** Checks the file's row in multi-choice mode and sends it with the action to the folder picked in the list. */
    private static void sendCheckedFile(HomeActivity home, String name, int action, String folder) throws Exception {
        tap(home, R.id.fb_local_item_more);
        choose(R.id.hm_file_menu_multi_choice);
        tap(rowView(home, name).findViewById(R.id.fb_item_checkbox));
        tap(home, action);
        ListView folders = find(dialog().getWindow().getDecorView(), ListView.class);
        int target = 0;
        while (!folders.getAdapter().getItem(target).equals(folder)) {
            target++;
        }
        folders.performItemClick(null, target, target);
        tap(button(dialog(), "OK"));
    }

    private static void back(HomeActivity home) throws InterruptedException {
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        idle();
    }

    @Test
    public void aNewFolderOfAnExistingNameIsRefused() throws Exception {
        sd("AppDocs/Old/x").mkdirs();
        HomeActivity home = start();
        tap(home, R.id.fb_local_item_document);
        choose(R.id.hm_file_show_normal);
        tap(home, R.id.fb_local_item_more);
        choose(R.id.hm_file_new_folder);
        ((EditText) dialog().findViewById(R.id.form_dialog_input)).setText("Old");
        tap(dialog().findViewById(R.id.form_dialog_ok));
        assertEquals("A file of that name exists", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog().findViewById(R.id.form_dialog_input)).setText("New");
        tap(dialog().findViewById(R.id.form_dialog_ok));
        until("new folder listed", () -> list(home).contains("New"));
        assertTrue(sd("AppDocs/New").isDirectory());
    }

    @Test
    public void newPdfAsksToSignInAndAnOldAccountIsRefused() throws Exception {
        HomeActivity home = start();
        tap(home, R.id.fb_local_item_add);
        choose(R.id.hm_new_pdf);
        assertEquals(com.ralderia.module.connectpdf.account.VipLoginActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        app().getPreferences().putString("foxit_hm_foxitaccout", "foxit_hm_accesstoken", "old-token");
        tap(home, R.id.fb_local_item_add);
        assertEquals("This is for new users only", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMembersNewPdfHasAPageForEachChosenImageAndOpensInTheReader() throws Exception {
        member();
        image("AppDocs/a.png", 200, 300);
        image("AppDocs/b.png", 300, 200);
        HomeActivity home = start();
        tap(home, R.id.fb_local_item_add);
        choose(R.id.hm_new_pdf);
        pick("a.png", "b.png");
        Intent opened = started(home);
        File made = new File(opened.getStringExtra("filePath"));
        assertEquals(sd("AppDocs").getPath(), made.getParent());
        try (PDDocument pdf = Loader.loadPDF(made)) {
            assertEquals(300f, pdf.getPage(0).getMediaBox().getHeight(), 0.01f);
        }
        Robolectric.buildActivity(RD_ReadActivity.class, opened).setup();
        until("read", () -> app().getReaderManager().getDocView().getDocument() != null
                && app().getReaderManager().getDocView().getDocument().isOpened());
        assertEquals(2, app().getReaderManager().getDocView().getDocument().getPageCount());
    }

    @Test
    public void aNewPdfSaysItWasMadeAndAMergeThatThePdfsWereMerged() throws Exception {
        member();
        image("AppDocs/a.png", 200, 300);
        pdf("AppDocs/b.pdf");
        HomeActivity home = start();
        tap(home, R.id.fb_local_item_add);
        choose(R.id.hm_new_pdf);
        pick("a.png");
        started(home);
        until("made", () -> home.getString(R.string.create_pdf_done).equals(ShadowToast.getTextOfLatestToast()));
        tap(home, R.id.fb_local_item_document);
        choose(R.id.hm_file_show_normal);
        tap(home, R.id.fb_local_item_more);
        choose(R.id.hm_file_menu_merginpdf);
        pick("b.pdf");
        started(home);
        until("merged", () -> home.getString(R.string.merge_pdf_done).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void mergeRefusesAnEmptyChoiceAsksAProtectedPdfsPasswordAndJoinsAllPages() throws Exception {
        pdf("AppDocs/a.pdf");
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.addPage(new PDPage());
            doc.protect(new StandardProtectionPolicy("owner", "pw", new AccessPermission()));
            doc.save(sd("AppDocs/b.pdf"));
        }
        HomeActivity home = start();
        tap(home, R.id.fb_local_item_document);
        choose(R.id.hm_file_show_normal);
        tap(home, R.id.fb_local_item_more);
        choose(R.id.hm_file_menu_merginpdf);
        int files = sd("AppDocs").list().length;
        pick();
        assertEquals(files, sd("AppDocs").list().length);
        assertNull(shadowOf(home).getNextStartedActivity());

        tap(home, R.id.fb_local_item_more);
        choose(R.id.hm_file_menu_merginpdf);
        pick("a.pdf", "b.pdf");
        until("the password asked", () -> dialog().findViewById(R.id.form_dialog_input) != null && dialog().isShowing());
        ((EditText) dialog().findViewById(R.id.form_dialog_input)).setText("wrong");
        tap(dialog().findViewById(R.id.form_dialog_ok));
        assertEquals(home.getString(R.string.rv_doc_encrpty_standard_ownerpassword_failed), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog().findViewById(R.id.form_dialog_input)).setText("pw");
        tap(dialog().findViewById(R.id.form_dialog_ok));
        try (PDDocument merged = Loader.loadPDF(new File(started(home).getStringExtra("filePath")))) {
            assertEquals(3, merged.getNumberOfPages());
        }
    }

    @Test
    public void addToHomeExplainsOnceThenPinsTheFilesShortcut() throws Exception {
        File file = pdf("AppDocs/a.pdf");
        HomeActivity home = start();
        // the device grants what the manifest asks for (the storage ones once the user allows them)
        shadowOf(home.getApplication()).grantPermissions(home.getPackageManager()
                .getPackageInfo(home.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        tap(home, R.id.fb_local_item_document);
        choose(R.id.hm_file_show_normal);
        tap(rowView(home, "a.pdf").findViewById(R.id.fb_item_func));
        choose(R.id.hm_file_menu_more_add_to_home);
        assertEquals(home.getString(R.string.string_foxit_shortcut_permission_request_tip),
                ((android.widget.TextView) dialog().findViewById(R.id.form_dialog_message)).getText().toString());
        tap(dialog().findViewById(R.id.form_dialog_ok));
        tap(rowView(home, "a.pdf").findViewById(R.id.fb_item_func));
        choose(R.id.hm_file_menu_more_add_to_home);
        assertEquals(file.getPath(), home.getSystemService(android.content.pm.ShortcutManager.class).getPinnedShortcuts().get(0).getId());
    }

    @Test
    public void theLauncherAsksForTheStorageAndOnceAllowedAddToHomePins() throws Exception {
        File file = pdf("AppDocs/a.pdf");
        app().getPreferences().putBoolean("default", "hm_permission_shortcut_openfirst", false);
        // the shortcut permission comes with the install; the storage ones only when the user allows the launcher's request
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionHelper.SHORTCUT_PERMISSIONS);
        HomeActivity home = start();
        shadowOf(home.getApplication()).grantPermissions(shadowOf(home).getLastRequestedPermission().requestedPermissions);
        tap(home, R.id.fb_local_item_document);
        choose(R.id.hm_file_show_normal);
        tap(rowView(home, "a.pdf").findViewById(R.id.fb_item_func));
        choose(R.id.hm_file_menu_more_add_to_home);
        assertEquals(file.getPath(), home.getSystemService(android.content.pm.ShortcutManager.class).getPinnedShortcuts().get(0).getId());
    }

    @Test
    public void theMoreMenusPromoShowsTheQrCodeSharesAndOpensAgainOnceClosed() throws Exception {
        HomeActivity home = start();
        tap(home, R.id.fb_local_item_more);
        choose(R.id.ad_foxit_mobile_share);
        android.app.Dialog promo = dialog();
        assertNotNull(((android.widget.ImageView) promo.findViewById(R.id.ad_foxit_mabile_qr)).getDrawable());
        tap(promo.findViewById(R.id.ad_foxit_mobile_share));
        assertEquals(home.getString(R.string.fm_no_app_share), ShadowToast.getTextOfLatestToast());
        tap(promo.findViewById(R.id.ad_foxit_close_bt));
        assertFalse(promo.isShowing());
        tap(home, R.id.fb_local_item_more);
        choose(R.id.ad_foxit_mobile_share);
        assertTrue(dialog() != promo && dialog().isShowing() && dialog().findViewById(R.id.ad_foxit_mabile_qr) != null);
    }
}
