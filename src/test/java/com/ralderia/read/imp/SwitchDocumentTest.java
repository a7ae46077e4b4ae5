package com.ralderia.read.imp;

import static com.ralderia.read.imp.Reading.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.doc.model.DM_Document;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Opening another document (a new intent to the reading screen) while one is open. */
@RunWith(RobolectricTestRunner.class)
public class SwitchDocumentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theFirstDocumentIsClosed() throws Exception {
        File second = pdf(tmp.newFile("b.pdf"), 3, null);
        ActivityController<RD_ReadActivity> c = open(pdf(tmp.newFile("a.pdf"), 2, null));
        DM_Document first = docView().getDocument();
        c.newIntent(byPath(second));
        assertEquals(3, shown(second).getPageCount());
        until("first document closed", first::isClosed);
        assertFalse(c.get().isFinishing());
    }

    @Test
    public void backOnASecondReadingScreenClosesItsDocumentAndLeavesNoBlankScreenBehind() throws Exception {
        ActivityController<RD_ReadActivity> first = open(pdf(tmp.newFile("a.pdf"), 2, null));
        first.pause();
        File second = pdf(tmp.newFile("b.pdf"), 3, null);
        ActivityController<RD_ReadActivity> c = start(byView(second));
        DM_Document document = shown(second);
        first.stop();
        key(c.get(), KeyEvent.KEYCODE_BACK);
        until("second document closed", document::isClosed);
        assertTrue("the covered screen, without the reader's view, is gone too", first.get().isFinishing());
    }

    @Test
    public void anotherDocumentOpenedOverThePasswordDialogStaysOpen() throws Exception {
        ActivityController<RD_ReadActivity> c = start(byPath(pdf(tmp.newFile("locked.pdf"), 1, "secret")));
        until("password asked", () -> isForm(dialog()));
        File second = pdf(tmp.newFile("b.pdf"), 3, null);
        c.newIntent(byView(second));
        assertEquals(3, shown(second).getPageCount());
        assertFalse(c.get().isFinishing());
    }

    @Test
    public void withTheLicenceAModifiedFirstDocumentIsAskedAboutFirst() throws Exception {
        AppContext.getInstance().getLicenseManager().setValid(true);
        File file = pdf(tmp.newFile("a.pdf"), 2, null);
        byte[] bytes = Files.readAllBytes(file.toPath());
        File second = pdf(tmp.newFile("b.pdf"), 3, null);
        ActivityController<RD_ReadActivity> c = open(file);
        DM_Document first = docView().getDocument();
        first.setModified(true);
        c.newIntent(byPath(second));
        assertEquals(3, saveChoices().length);
        assertSame(first, docView().getDocument());
        choose(R.string.rv_back_save);
        assertEquals(3, shown(second).getPageCount());
        until("first document closed", first::isClosed);
        assertFalse(Arrays.equals(bytes, Files.readAllBytes(file.toPath())));
    }

    @Test
    public void cancellingTheSaveAsFolderClosesItAndOpensTheOtherDocument() throws Exception {
        AppContext.getInstance().getLicenseManager().setValid(true);
        File second = pdf(tmp.newFile("b.pdf"), 3, null);
        ActivityController<RD_ReadActivity> c = open(pdf(tmp.newFile("a.pdf"), 2, null));
        docView().getDocument().setModified(true);
        c.newIntent(byPath(second));
        choose(R.string.rv_back_saveas);
        Dialog browser = dialog();
        click(browser, c.get().getString(android.R.string.cancel));
        assertEquals(3, shown(second).getPageCount());
        assertFalse("folder browser closed", browser.isShowing());
    }
}
