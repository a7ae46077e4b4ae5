package com.ralderia.read.imp;

import static com.ralderia.read.imp.Annotating.*;
import static com.ralderia.read.imp.Reading.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.PointF;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.view.menu.MenuGroup;
import com.ralderia.view.propertybar.imp.PropertyBarImpl;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDJavascriptNameTreeNode;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;
import org.apache.pdfbox.pdmodel.interactive.action.PDFormFieldAdditionalActions;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

/** A document's JavaScript: alerts, field values, calculations and formats, and the JS core's pins and annotations. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScriptTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void licence() {
        AppContext.getInstance().getLicenseManager().setValid(true);
    }

    /** The annotation test PDF with a document script, and a field "total" (on page 1 at 72,450) with a calculation and a format. */
    private File pdf(String script, String calculate, String format) throws Exception {
        File file = Annotating.pdf(tmp.newFile("script.pdf"));
        try (PDDocument doc = Loader.loadPDF(file)) {
            PDDocumentNameDictionary names = new PDDocumentNameDictionary(doc.getDocumentCatalog());
            PDJavascriptNameTreeNode scripts = new PDJavascriptNameTreeNode();
            scripts.setNames(Collections.singletonMap("init", new PDActionJavaScript(script)));
            names.setJavascript(scripts);
            doc.getDocumentCatalog().setNames(names);
            PDAcroForm form = doc.getDocumentCatalog().getAcroForm();
            PDTextField total = new PDTextField(form);
            total.setPartialName("total");
            PDAnnotationWidget widget = total.getWidgets().get(0);
            widget.setRectangle(new PDRectangle(72, 450, 200, 20));
            widget.setPage(doc.getPage(0));
            doc.getPage(0).getAnnotations().add(widget);
            form.getFields().add(total);
            PDFormFieldAdditionalActions actions = new PDFormFieldAdditionalActions();
            actions.setC(new PDActionJavaScript(calculate));
            actions.setF(new PDActionJavaScript(format));
            total.setActions(actions);
            COSArray order = new COSArray();
            order.add(total.getCOSObject());
            form.getCOSObject().setItem(COSName.CO, order);
            doc.save(file);
        }
        return file;
    }

    private static String field(File file, String name) throws Exception {
        try (PDDocument doc = Loader.loadPDF(file)) {
            return doc.getDocumentCatalog().getAcroForm().getField(name).getValueAsString();
        }
    }

    /** The script alert the reader shows (its message), once it shows. */
    private static Dialog alert(String message) throws InterruptedException {
        until("alert " + message, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(message));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(View v) {
        StringBuilder s = new StringBuilder(v instanceof TextView && v.isShown() ? ((TextView) v).getText() + "\n" : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s.append(text(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }

    private static void saveAndClose(ActivityController<RD_ReadActivity> c) throws InterruptedException {
        until("modified", () -> docView().getDocument().isModified());
        key(c.get(), KeyEvent.KEYCODE_BACK);
        choose(R.string.rv_back_save);
        until("closed", () -> c.get().isFinishing());
    }

    @Test
    public void anAlertOfTheDocumentsScriptAsksAndItsAnswerFillsAField() throws Exception {
        File file = pdf("if (app.alert('Sign the form?', 2, 2) == 4) this.getField('name').value = 'signed';", "", "");
        ActivityController<RD_ReadActivity> c = open(file);
        Dialog alert = alert("Sign the form?");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.formfiller_jsalert),
                String.valueOf(org.robolectric.Shadows.shadowOf(alert).getTitle()));
        click(alert, RuntimeEnvironment.getApplication().getString(android.R.string.yes));
        saveAndClose(c);
        assertEquals("signed", field(file, "name"));
    }

    @Test
    public void aTypedValueIsCalculatedIntoAnotherFieldWhichShowsItFormatted() throws Exception {
        File file = pdf("", "event.value = this.getField('name').value * 2;", "event.value = '$' + event.value;");
        ActivityController<RD_ReadActivity> c = openLoaded(file);
        tapAt(0, 172, 510);
        EditText input = FormTestInput.find(AppContext.getInstance().getReaderManager().getMainFrame().getRootLayout());
        input.append("21");
        idle(100);
        c.get().findViewById(R.id.rv_form_finish).performClick();
        saveAndClose(c);
        assertEquals("42", field(file, "total"));
        try (PDDocument doc = Loader.loadPDF(file)) {
            PDAnnotationWidget widget = ((PDTextField) doc.getDocumentCatalog().getAcroForm().getField("total")).getWidgets().get(0);
            String shown = new String(widget.getNormalAppearanceStream().getContentStream().toByteArray(), StandardCharsets.ISO_8859_1);
            assertTrue(shown, shown.contains("($42)"));
        }
    }

    @Test
    public void aPluginScriptAddsAnAnnotationAndAPinThatTheUserPlaces() throws Exception {
        File file = pdf("JSCore.addAnnot('<square page=\"0\" name=\"sq1\" rect=\"100,300,200,350\" color=\"#FF0000\" width=\"2\" flags=\"print,invisible\"/>');"
                + "JSCore.addPin('Comment', 0, 'flag', 'Flag here', '', '', function (name, page, x, y) {"
                + "  if (name == 'preCreatePin') { JSCore.pinDown('flag', 'first', page, x, y); app.alert(JSCore.getAnnotXML(0, 'sq1')); } });",
                "", "");
        ActivityController<RD_ReadActivity> c = openLoaded(file);
        assertNotNull(AppContext.getInstance().getModule("JSCoreModule"));
        assertNotNull(AppContext.getInstance().getReaderManager().getToolManager().getTool("JSCoreToolHandler"));
        until("square added", () -> docView().getDocument().getPage(0).getAnnot("sq1") != null);
        until("pin item", () -> AppContext.getInstance().getReaderManager().getMainFrame().getMoreMenu().getGroup(4) != null);
        MenuGroup comment = AppContext.getInstance().getReaderManager().getMainFrame().getMoreMenu().getGroup(4);
        comment.getItem(0).getView().performClick();
        assertEquals("JSCorePinTool", AppContext.getInstance().getReaderManager().getToolManager().getCurrentTool().getName());

        tapAt(0, 400, 600);
        Dialog alert = alert("name=\"sq1\"");
        assertTrue(text(alert.getWindow().getDecorView()).contains("<square"));
        click(alert, RuntimeEnvironment.getApplication().getString(android.R.string.ok));
        PointF p = at(0, 400, 600);
        int[] at = new int[2];
        docView().getContainer().getLocationInWindow(at);
        until("the pin drawn where tapped", () -> screen(c.get()).getPixel(at[0] + (int) p.x, at[1] + (int) p.y) == 0xFFE53935);

        saveAndClose(c);
        assertEquals(1, saved(file, 0, "Square").size());
        assertTrue(saved(file, 0, "Square").get(0).isPrinted() && saved(file, 0, "Square").get(0).isInvisible());
    }

    @Test
    public void aScriptsPolylineIsSavedWithItsLineEndingsAlsoWhenACommentChangesIt() throws Exception {
        File file = pdf("JSCore.addAnnot('<polyline page=\"0\" name=\"pl1\" rect=\"98,398,302,452\" color=\"#0000FF\" width=\"2\""
                + " head=\"Square\" tail=\"ClosedArrow\"><vertices>100,400;200,450;300,400</vertices></polyline>');", "", "");
        ActivityController<RD_ReadActivity> c = openLoaded(file);
        until("polyline added", () -> docView().getDocument().getPage(0).getAnnot("pl1") != null);
        tapAt(0, 250, 425);
        touchDrawn(PropertyBarImpl.getInstance().getContentView().findViewWithTag(3)); // its menu's comment
        formOk(dialog(), "Looks right");
        until("commented", () -> "Looks right".equals(docView().getDocument().getPage(0).getAnnot("pl1").getContents()));
        saveAndClose(c);
        assertEquals(Arrays.asList("Square", "ClosedArrow"), saved(file, 0, "PolyLine").get(0).getCOSObject().getCOSArray(COSName.LE).toCOSNameStringList());
    }

    @Test
    public void eachPinKindHasItsOwnNamedEntryInTheTextSelectionMenu() throws Exception {
        File file = pdf("function placed(kind) { return function (name) { if (name == 'preCreatePin') app.alert(kind + ' placed'); }; }"
                + "JSCore.addPin('Comment', 0, 'flag', 'Flag here', '', '', placed('flag'));"
                + "JSCore.addPin('Comment', 0, 'star', 'Star here', '', '', placed('star'));", "", "");
        openLoaded(file);
        until("pin kinds", () -> AppContext.getInstance().getReaderManager().getMainFrame().getMoreMenu().getGroup(4) != null
                && AppContext.getInstance().getReaderManager().getMainFrame().getMoreMenu().getGroup(4).getItem(1) != null);
        setAuthor("Tester");
        pressAt(0, 160, 706);
        View bar = PropertyBarImpl.getInstance().getContentView();
        assertEquals("Flag here", ((TextView) bar.findViewWithTag(18)).getText().toString());
        assertEquals("Star here", ((TextView) bar.findViewWithTag(19)).getText().toString());
        clickBar(19);
        click(alert("star placed"), RuntimeEnvironment.getApplication().getString(android.R.string.ok));
    }

    @Test
    public void aFailingScriptKeepsWhatItDidAndARefusedCalculationChangesNothing() throws Exception {
        File file = pdf("this.getField('name').value = 'x'; undefinedFunction();", "event.rc = false;", "");
        ActivityController<RD_ReadActivity> c = openLoaded(file);
        saveAndClose(c);
        assertEquals("x", field(file, "name"));
        assertEquals("", field(file, "total"));
    }

    /** The form filler's hidden input (FormTest's way to type). */
    static final class FormTestInput {
        static EditText find(View v) {
            if (v instanceof EditText && v.getWidth() <= 1) {
                return (EditText) v;
            }
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                EditText found = find(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
    }
}
