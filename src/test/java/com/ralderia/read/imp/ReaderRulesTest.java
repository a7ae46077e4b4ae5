package com.ralderia.read.imp;

import static com.ralderia.read.imp.Reading.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.config.PrefStore;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.read.ReaderManager;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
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
import java.util.concurrent.atomic.AtomicIntegerArray;

/** The rules, branches and error paths under opening, leaving, history and restore. */
@RunWith(RobolectricTestRunner.class)
public class ReaderRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void openErrorsAreReportedAndLeaveTheScreen() throws Exception {
        File damaged = tmp.newFile("damaged.pdf");
        Files.write(damaged.toPath(), "not a PDF".getBytes());
        ActivityController<RD_ReadActivity> c = start(byPath(damaged));
        until("activity finishing", () -> c.get().isFinishing());
        assertEquals(text(R.string.rv_document_open_failed), ShadowToast.getTextOfLatestToast());
        c.pause().stop().destroy();

        ActivityController<RD_ReadActivity> locked = start(byPath(pdf(tmp.newFile("locked.pdf"), 1, "secret")));
        until("password asked", () -> isForm(dialog()));
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        until("activity finishing", () -> locked.get().isFinishing());
    }

    @Test
    public void restoreNeedsTheSettingATouchOfTheDocumentAndNoClose() throws Exception {
        ReaderManager reader = AppContext.getInstance().getReaderManager();
        PrefStore prefs = AppContext.getInstance().getPreferences();
        prefs.putBoolean(PrefStore.SETTINGS, PrefStore.KEY_RESTORE_LAST_DOCUMENT, true);
        ActivityController<RD_ReadActivity> c = open(pdf(tmp.newFile("a.pdf"), 2, null));
        assertFalse("untouched", reader.canRestoreDocument());
        tap(50, 50);
        assertTrue("touched", reader.canRestoreDocument());
        prefs.putBoolean(PrefStore.SETTINGS, PrefStore.KEY_RESTORE_LAST_DOCUMENT, false);
        assertFalse("setting off", reader.canRestoreDocument());
        prefs.putBoolean(PrefStore.SETTINGS, PrefStore.KEY_RESTORE_LAST_DOCUMENT, true);
        key(c.get(), KeyEvent.KEYCODE_BACK);
        until("activity finishing", () -> c.get().isFinishing());
        assertFalse("closed", reader.canRestoreDocument());
    }

    @Test
    public void pauseRecordsThePageSoAProcessRestartReopensThere() throws Exception {
        File file = pdf(tmp.newFile("five.pdf"), 5, null);
        ActivityController<RD_ReadActivity> c = open(file);
        docView().setCurrentPage(3);
        c.pause().stop();
        restartProcess();
        open(file);
        until("page 4 shown", () -> docView().getCurrentPageIndex() == 3);
    }

    @Test
    public void saveAsToAnExistingNameAsksBeforeReplacing() throws Exception {
        AppContext.getInstance().getLicenseManager().setValid(true);
        File taken = new File(AppFileUtil.getSDPath(), "taken.pdf");
        taken.getParentFile().mkdirs();
        Files.write(taken.toPath(), "old".getBytes());
        ActivityController<RD_ReadActivity> c = open(pdf(tmp.newFile("a.pdf"), 2, null));
        docView().getDocument().setModified(true);
        key(c.get(), KeyEvent.KEYCODE_BACK);
        choose(R.string.rv_back_saveas);
        click(dialog(), text(android.R.string.ok));
        formOk(dialog(), "taken");
        assertEquals(text(R.string.fx_string_filereplace_warning), formMessage(dialog()));
        dialog().findViewById(R.id.form_dialog_cancel).performClick();
        formOk(dialog(), "taken");
        formOk(dialog(), null);
        until("activity finishing", () -> c.get().isFinishing());
        try (PDDocument saved = Loader.loadPDF(taken)) {
            assertEquals(2, saved.getNumberOfPages());
        }
    }

    @Test
    public void cancellingSaveAsWhileSwitchingDiscardsTheChangesAndOpensTheOther() throws Exception {
        AppContext.getInstance().getLicenseManager().setValid(true);
        File file = pdf(tmp.newFile("a.pdf"), 2, null);
        byte[] bytes = Files.readAllBytes(file.toPath());
        File second = pdf(tmp.newFile("b.pdf"), 3, null);
        ActivityController<RD_ReadActivity> c = open(file);
        DM_Document first = docView().getDocument();
        first.setModified(true);
        c.newIntent(byPath(second));
        choose(R.string.rv_back_saveas);
        click(dialog(), text(android.R.string.cancel));
        assertEquals(3, shown(second).getPageCount());
        until("first document closed", first::isClosed);
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void turningTheDeviceKeepsTheDocumentAndFitsItToTheNewWidth() throws Exception {
        File file = pdf(tmp.newFile("a.pdf"), 2, null);
        ActivityController<RD_ReadActivity> c = open(file);
        int portraitWidth = docView().getContainer().getWidth();
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        until("laid out again", () -> docView().getContainer().getWidth() > portraitWidth);
        shown(file);
        assertFalse(c.get().isFinishing());
        assertEquals(docView().getContainer().getWidth(), docView().getPage(0).getWidth());
    }

    @Test
    public void notesAddedFromOtherThreadsAreEachAddedOnce() throws Exception {
        // a shared review adds the others' notes from its own thread, while the reader works on the main one
        ActivityController<RD_ReadActivity> c = Annotating.openLoaded(pdf(tmp.newFile("threads.pdf"), 1, null));
        DM_Page page = docView().getDocument().getPage(0);
        AtomicIntegerArray finished = new AtomicIntegerArray(40);
        for (int t = 0; t < 2; t++) {
            int first = t * 20;
            new Thread(() -> {
                for (int i = first; i < first + 20; i++) {
                    int n = i;
                    DM_Annot note = new DM_Annot(page, "Text");
                    note.setNM("note-" + n);
                    note.setBBox(new DM_RectF(10 + n * 5, 500, 30 + n * 5, 480));
                    page.addAnnot(note, false, false, (event, ok, code, result) -> finished.incrementAndGet(n), new AppParams());
                }
            }).start();
        }
        until("all notes added and finished", () -> {
            for (int i = 0; i < 40; i++) {
                if (page.getAnnot("note-" + i) == null || finished.get(i) == 0) return false;
            }
            return true;
        });
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 40; i++) {
            assertEquals("note-" + i + " finished", 1, finished.get(i));
        }
        c.pause().stop().destroy();
    }
}
