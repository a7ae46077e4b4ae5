package com.ralderia.home;

import static com.ralderia.home.Home.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.common.HistoryManager;
import com.ralderia.doc.DocView;
import com.ralderia.home.recent.RecentView;
import com.lorronor.mobile.scanning.ShadowScanningLibrary;
import com.pellenia.android.appframework.ShadowAppFrameworkSDK;
import com.ralderia.read.imp.RD_ReadActivity;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The recent files module: the history's list, opening, removing and clearing it. */
@RunWith(RobolectricTestRunner.class)
public class RecentFilesTest {
    private static File recent(String path) throws Exception {
        File file = pdf(path);
        app().getHistoryManager().addToHistory(new HistoryManager.HistoryItem(file.getPath(), "", "", "", "", new DocView.ViewState()));
        return file;
    }

    /** The launcher, switched to its recent files by the title menu. */
    private static HomeActivity startRecent() throws Exception {
        HomeActivity home = start();
        tap(home, R.id.fb_local_item_document);
        choose(R.id.hm_file_show_recent);
        assertEquals("recent", home.getActiveModule().getName());
        return home;
    }

    @Test
    public void recentListShowsTheHistoryOpensAndRemovesAnEntry() throws Exception {
        File a = recent("Books/a.pdf");
        recent("Books/b.pdf");
        HomeActivity home = startRecent();
        assertTrue(list(home).containsAll(java.util.Arrays.asList("a.pdf", "b.pdf")));
        tapRow(home, "a.pdf");
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(RD_ReadActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(a.getPath(), started.getStringExtra("filePath"));

        // the row's delete button (shown once its row is chosen)
        tap(rowView(home, "b.pdf").findViewById(R.id.fb_item_delete_layout));
        until("removed", () -> !list(home).contains("b.pdf"));
        assertEquals(null, app().getHistoryManager().findByPath(sd("Books/b.pdf").getPath()));
        assertTrue(sd("Books/b.pdf").exists());
    }

    @Test
    public void clearEmptiesTheHistoryOnlyAfterConfirming() throws Exception {
        recent("Books/a.pdf");
        HomeActivity home = startRecent();
        tap(home, R.id.fb_local_item_more);
        choose(R.id.fb_menu_item_clearall);
        tap(dialog().findViewById(R.id.form_dialog_cancel));
        assertFalse(app().getHistoryManager().getHistory().isEmpty());
        tap(home, R.id.fb_local_item_more);
        choose(R.id.fb_menu_item_clearall);
        tap(dialog().findViewById(R.id.form_dialog_ok));
        assertTrue(app().getHistoryManager().getHistory().isEmpty());
        RecentView view = find(home.getHomeNavigator().getRootView(), RecentView.class);
        assertTrue(view.isEmpty());
        assertFalse(home.findViewById(R.id.fb_local_item_more).isEnabled());
    }

    @Test
    public void recentsViewMenuGoesBackToTheLocalFiles() throws Exception {
        pdf("Books/a.pdf");
        HomeActivity home = startRecent();
        tap(home, R.id.fb_local_item_toggle);
        choose(R.id.fb_menu_item_smallthumbnail); // all files, in the last folder
        assertEquals("local", home.getActiveModule().getName());
        until("the folder's files", () -> list(home).contains("Get Started.pdf") && !list(home).contains("a.pdf"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.fb_local_item_more).getVisibility());

        // the recent tab while the recent module lends its place to the local files (it cast
        // itself to the local module here before)
        android.view.ViewGroup tabs = (android.view.ViewGroup) ((android.view.ViewGroup) home.getRootView()).getChildAt(2);
        tap(tabs.getChildAt(1));
        assertEquals("recent", home.getActiveModule().getName());
        assertTrue(list(home).contains("Get Started.pdf"));
    }

    @Test
    public void photosToPdfMakesThePickedImagesAPdfThroughTheScanningSdkOnceItsLicenceIsOpen() throws Exception {
        ClipData picked = ClipData.newRawUri("", Uri.fromFile(image("Pictures/a.png", 200, 300)));
        picked.addItem(new ClipData.Item(Uri.fromFile(image("Pictures/b.png", 300, 200))));
        Intent result = new Intent();
        result.setClipData(picked);
        HomeActivity home = startRecent();
        tap(home, R.id.fb_local_item_add);
        choose(R.id.fb_menu_item_photo2PDF);
        Intent pick = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, result);
        assertEquals("The photos could not be made into a PDF.", ShadowToast.getTextOfLatestToast());

        ShadowAppFrameworkSDK.setLicenseValid(true);
        ShadowScanningLibrary.setLicenseValidOrDemo(true);
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, result);
        try (PDDocument pdf = Loader.loadPDF(new java.io.File(started(home).getStringExtra("filePath")))) {
            assertEquals(2, pdf.getNumberOfPages());
        }
    }
}
