package com.ralderia.read.imp;

import static com.ralderia.read.imp.Annotating.*;
import static com.ralderia.read.imp.Reading.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.annot.formfiller.FF_Annot;
import com.ralderia.app.AppContext;
import com.ralderia.constants.ToolTags;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** Filling in a text field: a tap selects it, typing goes into it, finishing keeps the value, saving writes it. */
@RunWith(RobolectricTestRunner.class)
public class FormTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static EditText input(View v) {
        if (v instanceof EditText && v.getWidth() <= 1) {
            return (EditText) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = input(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private String value(File file) throws Exception {
        try (PDDocument doc = Loader.loadPDF(file)) {
            return doc.getDocumentCatalog().getAcroForm().getField("name").getValueAsString();
        }
    }

    @Test
    public void typedTextGoesIntoTheTappedFieldAndIsSavedAndUndone() throws Exception {
        File file = pdf(tmp.newFile("form.pdf"));
        ActivityController<RD_ReadActivity> c = openLoaded(file);
        AppContext.getInstance().getLicenseManager().setValid(true);
        tapAt(0, 172, 510);
        FF_Annot field = (FF_Annot) docView().getDocument().getCurrentAnnot();
        assertEquals(6, field.getFieldType());
        EditText input = input(AppContext.getInstance().getReaderManager().getMainFrame().getRootLayout());
        assertNotNull(input);
        input.append("Ann");
        idle(100);
        c.get().findViewById(R.id.rv_form_finish).performClick();
        until("value kept", () -> docView().getDocument().canUndo());

        Thread.sleep(550); // the undo button takes no second click within half a second
        clickTag(ToolTags.UNDO);
        Thread.sleep(550);
        clickTag(ToolTags.REDO);
        until("redone", () -> docView().getDocument().canUndo());
        key(c.get(), KeyEvent.KEYCODE_BACK);
        choose(R.string.rv_back_save);
        until("closed", () -> c.get().isFinishing());
        assertEquals("Ann", value(file));
    }

    @Test
    public void withoutTheLicenceATapLeavesTheFieldAlone() throws Exception {
        File file = pdf(tmp.newFile("form.pdf"));
        openLoaded(file);
        tapAt(0, 172, 510);
        assertTrue(docView().getDocument().getCurrentAnnot() == null);
    }
}
