package com.ralderia.read.imp;

import static com.ralderia.read.imp.Annotating.*;
import static com.ralderia.read.imp.Reading.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.annot.formfiller.FF_Annot;
import com.ralderia.app.AppContext;
import com.ralderia.constants.ToolTags;

import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.filespecification.PDSimpleFileSpecification;
import org.apache.pdfbox.pdmodel.fdf.FDFDocument;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionSubmitForm;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDChoice;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDListBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDPushButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Filling in a form: a text field typed into, combo and list boxes chosen from, a button that submits the form. */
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

    /**
     * The annotation test PDF with more fields on page 1: an editable combo box "size" (S, M, X) at
     * (72, 400)-(192, 420), a list box "colour" (red, green, blue) at (300, 380)-(420, 440), both
     * Helvetica 12, and a push button at (72, 300)-(172, 330) that submits the form to the URL.
     */
    private File choices(String submitTo) throws Exception {
        File file = pdf(tmp.newFile("form.pdf"));
        try (PDDocument doc = Loader.loadPDF(file)) {
            PDAcroForm form = doc.getDocumentCatalog().getAcroForm();
            PDComboBox size = new PDComboBox(form);
            size.setEdit(true);
            PDListBox colour = new PDListBox(form);
            PDPushButton send = new PDPushButton(form);
            PDActionSubmitForm submit = new PDActionSubmitForm();
            submit.setFile(new PDSimpleFileSpecification(new COSString(submitTo)));
            send.getWidgets().get(0).setAction(submit);
            place(doc, size, "size", new PDRectangle(72, 400, 120, 20)).setOptions(Arrays.asList("S", "M", "X"));
            place(doc, colour, "colour", new PDRectangle(300, 380, 120, 60)).setOptions(Arrays.asList("red", "green", "blue"));
            place(doc, send, "send", new PDRectangle(72, 300, 100, 30));
            doc.save(file);
        }
        return file;
    }

    private static <F extends PDTerminalField> F place(PDDocument doc, F field, String name, PDRectangle rect) throws Exception {
        field.setPartialName(name);
        field.getCOSObject().setString(COSName.DA, "/Helv 12 Tf 0 g");
        PDAnnotationWidget widget = field.getWidgets().get(0);
        widget.setRectangle(rect);
        widget.setPage(doc.getPage(0));
        widget.setAnnotationName("field-" + name);
        doc.getPage(0).getAnnotations().add(widget);
        field.getAcroForm().getFields().add(field);
        return field;
    }

    private static List<String> chosen(File file, String name) throws Exception {
        try (PDDocument doc = Loader.loadPDF(file)) {
            return ((PDChoice) doc.getDocumentCatalog().getAcroForm().getField(name)).getValue();
        }
    }

    @Test
    public void aComboAndAListTakeTheOptionsTappedAndTheComboTypedText() throws Exception {
        File file = choices("mailto:forms@example.com");
        ActivityController<RD_ReadActivity> c = openLoaded(file);
        AppContext.getInstance().getLicenseManager().setValid(true);
        tapAt(0, 132, 410); // selects the combo; its list opens below it, 16.2 points a row (size 12)
        tapAt(0, 132, 400 - 2.5f * 16.2f);
        until("chosen", () -> docView().getDocument().canUndo());
        input(AppContext.getInstance().getReaderManager().getMainFrame().getRootLayout()).append("L");
        idle(100);
        tapAt(0, 360, 440 - 1.5f * 13.9f); // the list's second row, a line of Helvetica 12 each
        c.get().findViewById(R.id.rv_form_finish).performClick();
        key(c.get(), KeyEvent.KEYCODE_BACK);
        choose(R.string.rv_back_save);
        until("closed", () -> c.get().isFinishing());
        assertEquals(Arrays.asList("XL"), chosen(file, "size"));
        assertEquals(Arrays.asList("green"), chosen(file, "colour"));
    }

    @Test
    public void theSubmitButtonPostsTheFormsDataToItsServer() throws Exception {
        AtomicReference<byte[]> posted = new AtomicReference<byte[]>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/forms", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            posted.set(body);
        });
        server.start();
        try {
            File file = choices("http://127.0.0.1:" + server.getAddress().getPort() + "/forms");
            openLoaded(file);
            AppContext.getInstance().getLicenseManager().setValid(true);
            tapAt(0, 172, 510);
            input(AppContext.getInstance().getReaderManager().getMainFrame().getRootLayout()).append("Ann");
            idle(100);
            tapAt(0, 122, 315);
            until("posted", () -> posted.get() != null);
            File data = tmp.newFile("posted.fdf");
            Files.write(data.toPath(), posted.get());
            try (FDFDocument fdf = Loader.loadFDF(data)) {
                assertEquals("Ann", fdf.getCatalog().getFDF().getFields().stream()
                        .filter(f -> "name".equals(f.getPartialFieldName())).findFirst().get().getValue());
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aSubmitTheServerRefusesSaysSoAndKeepsTheData() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/forms", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        try {
            openLoaded(choices("http://127.0.0.1:" + server.getAddress().getPort() + "/forms"));
            AppContext.getInstance().getLicenseManager().setValid(true);
            tapAt(0, 122, 315);
            until("told", () -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.form_submit_failed), ShadowToast.getTextOfLatestToast());
            assertTrue(new File(Environment.getExternalStorageDirectory(), "Foxit/SubmitForm/form.pdf").exists());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aMailtoSubmitMailsTheDataToItsAddressWithItsCopiesAndText() throws Exception {
        ActivityController<RD_ReadActivity> c = openLoaded(choices("mailto:forms@example.com?cc=boss%40example.com&bcc=files@example.com&subject=Order&body=Sizes%20and%20colours"));
        AppContext.getInstance().getLicenseManager().setValid(true);
        ComponentName mail = new ComponentName("com.example", "com.example.MailActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "application/pdf");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(c.get().getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(c.get().getPackageManager()).addIntentFilterForActivity(mail, filter);
        tapAt(0, 122, 315);
        until("mail chooser", () -> dialog() != null && dialog().findViewById(R.id.fm_share_listview) != null);
        ((ListView) dialog().findViewById(R.id.fm_share_listview)).performItemClick(null, 0, 0);
        Intent email = shadowOf(c.get()).getNextStartedActivity();
        assertArrayEquals(new String[] { "forms@example.com" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[] { "boss@example.com" }, email.getStringArrayExtra(Intent.EXTRA_CC));
        assertArrayEquals(new String[] { "files@example.com" }, email.getStringArrayExtra(Intent.EXTRA_BCC));
        assertEquals("Sizes and colours", email.getStringExtra(Intent.EXTRA_TEXT));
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
