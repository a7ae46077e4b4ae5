package com.ralderia.read.imp;

import static com.ralderia.read.imp.Annotating.*;
import static com.ralderia.read.imp.Reading.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.ListView;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.constants.ToolTags;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFileAttachment;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/** Attachments: the attachments tab adds a file picked in the file browser to the document; saving embeds it. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static ListView list(Dialog dialog) {
        return (ListView) ((android.view.ViewGroup) ((android.view.ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
    }

    /** Chooses the named file in the file browser's list. */
    private static void pick(Dialog browser, String name) {
        ListView files = list(browser);
        int at = -1;
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            if (name.equals(files.getAdapter().getItem(i))) {
                at = i;
            }
        }
        assertTrue(name + " listed", at >= 0);
        files.performItemClick(null, at, at);
    }

    @Test
    public void aFileAddedInTheAttachmentsTabIsEmbeddedInTheSavedDocument() throws Exception {
        File sd = Environment.getExternalStorageDirectory();
        sd.mkdirs();
        Files.write(new File(sd, "notes.txt").toPath(), "attached text".getBytes("UTF-8"));
        File file = pdf(tmp.newFile("attach.pdf"));
        ActivityController<RD_ReadActivity> c = openLoaded(file);
        AppContext.getInstance().getLicenseManager().setValid(true);
        clickTag(ToolTags.PANEL);
        AppContext.getInstance().getReaderManager().getMainFrame().getPanelManager().getContentView().findViewWithTag(4).performClick();
        c.get().findViewById(R.id.panel_attachment_topbar_add).performClick();

        Dialog browser = dialog();
        pick(browser, "notes.txt");
        click(browser, c.get().getString(android.R.string.ok));
        until("attached", () -> docView().getDocument().isModified());

        key(c.get(), KeyEvent.KEYCODE_BACK);
        choose(R.string.rv_back_save);
        until("closed", () -> c.get().isFinishing());
        try (PDDocument saved = Loader.loadPDF(file)) {
            Map<String, PDComplexFileSpecification> names = saved.getDocumentCatalog().getNames().getEmbeddedFiles().getNames();
            assertEquals("attached text", new String(names.get("notes.txt").getEmbeddedFile().toByteArray(), "UTF-8"));
        }
    }

    @Test
    public void aFileAttachedToAPageWithTheToolIsEmbeddedInTheSavedDocument() throws Exception {
        File sd = Environment.getExternalStorageDirectory();
        sd.mkdirs();
        Files.write(new File(sd, "page.txt").toPath(), "page text".getBytes("UTF-8"));
        File file = pdf(tmp.newFile("attachpage.pdf"));
        ActivityController<RD_ReadActivity> c = openLoaded(file);
        AppContext.getInstance().getLicenseManager().setValid(true);
        chooseTool("File attachment");
        tapAt(0, 100, 600);
        Dialog browser = dialog();
        pick(browser, "page.txt");
        click(browser, c.get().getString(android.R.string.ok));
        waitForAnnot(0, "FileAttachment");
        key(c.get(), KeyEvent.KEYCODE_BACK);
        choose(R.string.rv_back_save);
        until("closed", () -> c.get().isFinishing());
        try (PDDocument saved = Loader.loadPDF(file)) {
            PDAnnotationFileAttachment attachment = (PDAnnotationFileAttachment) saved.getPage(0).getAnnotations().get(1);
            PDComplexFileSpecification spec = (PDComplexFileSpecification) attachment.getFile();
            assertEquals("page text", new String(spec.getEmbeddedFile().toByteArray(), "UTF-8"));
        }
    }
}
