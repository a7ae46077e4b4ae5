package com.ralderia.read.imp;

import static com.ralderia.read.imp.Reading.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.util.AppFileUtil;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Leaving with Back: closing, and the save question for a modified document (save, save as, discard). */
@RunWith(RobolectricTestRunner.class)
public class LeaveDocumentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File file;
    private byte[] bytes;
    private ActivityController<RD_ReadActivity> c;

    @Before
    public void openTwoPages() throws Exception {
        file = pdf(tmp.newFile("a.pdf"), 2, null);
        bytes = Files.readAllBytes(file.toPath());
        c = open(file);
    }

    private void backOnModified(boolean licence) {
        AppContext.getInstance().getLicenseManager().setValid(licence);
        docView().getDocument().setModified(true);
        key(c.get(), KeyEvent.KEYCODE_BACK);
    }

    private void left() throws InterruptedException {
        until("activity finishing", () -> c.get().isFinishing());
        assertEquals(null, docView().getDocument());
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void backClosesAnUnmodifiedDocument() throws Exception {
        key(c.get(), KeyEvent.KEYCODE_BACK);
        left();
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void modifiedDocumentAsksAndSaveWritesTheFile() throws Exception {
        backOnModified(true);
        assertArrayEquals(new String[] { text(R.string.rv_back_save), text(R.string.rv_back_saveas), text(R.string.rv_back_discard_modify) }, saveChoices());
        choose(R.string.rv_back_save);
        left();
        assertFalse(Arrays.equals(bytes, Files.readAllBytes(file.toPath())));
        try (PDDocument saved = Loader.loadPDF(file)) {
            assertEquals(2, saved.getNumberOfPages());
        }
    }

    @Test
    public void saveAsWritesTheFileNamedInTheDialog() throws Exception {
        backOnModified(true);
        choose(R.string.rv_back_saveas);
        click(dialog(), text(android.R.string.ok));
        assertTrue(isForm(dialog()));
        formOk(dialog(), "copy");
        File copy = new File(AppFileUtil.getSDPath(), "copy.pdf");
        left();
        try (PDDocument saved = Loader.loadPDF(copy)) {
            assertEquals(2, saved.getNumberOfPages());
        }
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void discardLeavesTheFileAsItWas() throws Exception {
        backOnModified(true);
        choose(R.string.rv_back_discard_modify);
        left();
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void withoutTheLicenceAModifiedDocumentClosesWithoutAsking() throws Exception {
        backOnModified(false);
        left();
        assertEquals(null, saveChoices());
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
    }
}
