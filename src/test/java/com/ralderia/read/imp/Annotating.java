package com.ralderia.read.imp;

import static com.ralderia.read.imp.Reading.docView;
import static com.ralderia.read.imp.Reading.until;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ralderia.app.AppContext;
import com.ralderia.app.util.ActionLogger;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Page;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Shared steps of the annotation tests: a PDF with text, an outline and a form field; touches at PDF points. */
public final class Annotating {
    private Annotating() {
    }

    /** Three A4 pages: "Hello annotation world" at (72, 700) and "Page n" below; an outline to each page; a text field "name" on page 1 at (72, 500)-(272, 520). */
    static File pdf(File file) throws Exception {
        try (PDDocument doc = new PDDocument()) {
            PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            PDDocumentOutline outline = new PDDocumentOutline();
            for (int i = 0; i < 3; i++) {
                PDPage page = new PDPage(PDRectangle.A4);
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(font, 20);
                    cs.newLineAtOffset(72, 700);
                    cs.showText(i == 0 ? "Hello annotation world" : "Page " + (i + 1) + " needle");
                    cs.endText();
                }
                PDOutlineItem item = new PDOutlineItem();
                item.setTitle("Chapter " + (i + 1));
                PDPageFitDestination dest = new PDPageFitDestination();
                dest.setPage(page);
                item.setDestination(dest);
                outline.addLast(item);
            }
            doc.getDocumentCatalog().setDocumentOutline(outline);
            PDAcroForm form = new PDAcroForm(doc);
            doc.getDocumentCatalog().setAcroForm(form);
            form.setDefaultAppearance("/Helv 12 Tf 0 g");
            org.apache.pdfbox.pdmodel.PDResources resources = new org.apache.pdfbox.pdmodel.PDResources();
            resources.put(org.apache.pdfbox.cos.COSName.getPDFName("Helv"), font);
            form.setDefaultResources(resources);
            PDTextField field = new PDTextField(form);
            field.setPartialName("name");
            PDAnnotationWidget widget = field.getWidgets().get(0);
            widget.setRectangle(new PDRectangle(72, 500, 200, 20));
            widget.setPage(doc.getPage(0));
            widget.setAnnotationName("field-name");
            doc.getPage(0).getAnnotations().add(widget);
            form.getFields().add(field);
            doc.save(file);
        }
        return file;
    }

    /** Opens the file in the reader and waits until its first page's annotations are loaded (touches reach them then). */
    static org.robolectric.android.controller.ActivityController<RD_ReadActivity> openLoaded(File file) throws InterruptedException {
        org.robolectric.android.controller.ActivityController<RD_ReadActivity> c = Reading.open(file);
        until("page loaded", () -> docView().getDocument().getPage(0) != null);
        return c;
    }

    static void setAuthor(String author) {
        AppContext.getInstance().getPreferences().putString(ActionLogger.ANNOT_SETTINGS, ActionLogger.KEY_AUTHOR, author);
    }

    static PointF at(int pageIndex, float x, float y) {
        PageView view = docView().getPage(pageIndex);
        RectF r = new RectF(x, y, x, y);
        view.toPage(r);
        view.offsetRect(r);
        return new PointF(r.left, r.top);
    }

    static void touch(int action, PointF p, long downTime, long time) {
        if (action == MotionEvent.ACTION_DOWN) {
            // as the activity's dispatch does with a touch: the idle clock starts again
            AppContext.getInstance().getReaderManager().getMainFrame().getActivity().onUserInteraction();
        }
        MotionEvent e = MotionEvent.obtain(downTime, time, action, p.x, p.y, 0);
        docView().getContainer().dispatchTouchEvent(e);
    }

    public static void tapAt(int pageIndex, float x, float y) throws InterruptedException {
        PointF p = at(pageIndex, x, y);
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, p, t, t);
        touch(MotionEvent.ACTION_UP, p, t, t + 50);
        idle(400);
    }

    static void pressAt(int pageIndex, float x, float y) throws InterruptedException {
        PointF p = at(pageIndex, x, y);
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, p, t, t);
        idle(700);
        touch(MotionEvent.ACTION_UP, p, t, SystemClock.uptimeMillis());
        idle(50);
    }

    static void dragAt(int pageIndex, float x0, float y0, float x1, float y1) {
        PointF a = at(pageIndex, x0, y0);
        PointF b = at(pageIndex, x1, y1);
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, a, t, t);
        for (int i = 1; i <= 4; i++) {
            touch(MotionEvent.ACTION_MOVE, new PointF(a.x + (b.x - a.x) * i / 4, a.y + (b.y - a.y) * i / 4), t, t + 20 * i);
        }
        touch(MotionEvent.ACTION_UP, b, t, t + 100);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static List<DM_Annot> annots(int pageIndex, String type) {
        List<DM_Annot> list = new ArrayList<DM_Annot>();
        DM_Page page = docView().getDocument().getPage(pageIndex);
        for (int i = 0; page != null && i < page.getAnnotCount(); i++) {
            if (type.equals(page.getAnnot(i).getType())) {
                list.add(page.getAnnot(i));
            }
        }
        return list;
    }

    static DM_Annot waitForAnnot(int pageIndex, String type) throws InterruptedException {
        until(type + " on page " + pageIndex, () -> annots(pageIndex, type).size() == 1);
        return annots(pageIndex, type).get(0);
    }

    static List<PDAnnotation> saved(File file, int pageIndex, String type) throws Exception {
        List<PDAnnotation> list = new ArrayList<PDAnnotation>();
        try (PDDocument doc = Loader.loadPDF(file)) {
            for (PDAnnotation a : doc.getPage(pageIndex).getAnnotations()) {
                if (type.equals(a.getSubtype())) {
                    list.add(a);
                }
            }
        }
        return list;
    }

    /** Clicks the item (menu id or "property:value") of the reader's property bar. */
    static void clickBar(Object tag) {
        View v = com.ralderia.view.propertybar.imp.PropertyBarImpl.getInstance().getContentView().findViewWithTag(tag);
        if (v == null || !v.isShown()) {
            throw new AssertionError("property bar shows no " + tag);
        }
        v.performClick();
    }

    /** Chooses a tool by its label in the More bar, which the note tool's create toolbar opens: a touch where the label is drawn. */
    public static void chooseTool(String label) {
        clickTag(com.ralderia.constants.ToolTags.TAG_NOTE);
        clickTag(com.ralderia.constants.ToolTags.TAG_MORE);
        touchDrawn(moreEntry(label));
    }

    /** Where the view is drawn in the window. */
    static Rect drawn(View view) {
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        return rect;
    }

    /** A touch through the reader's window where the view is drawn (once laid out), which must be on the screen. */
    static void touchDrawn(View view) {
        idle(50);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        Activity activity = AppContext.getInstance().getReaderManager().getMainFrame().getActivity();
        View screen = activity.getWindow().getDecorView();
        if (x < 0 || y < 0 || x >= screen.getWidth() || y >= screen.getHeight()) {
            throw new AssertionError(view + " is drawn off the screen, at " + x + ", " + y);
        }
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(50);
    }

    /** The shown More-bar entry with this label. */
    static TextView moreEntry(String label) {
        TextView entry = Reading.shown(AppContext.getInstance().getReaderManager().getMainFrame().getRootLayout(), label);
        if (entry == null) {
            throw new AssertionError("the More bar shows no " + label);
        }
        return entry;
    }

    public static void clickTag(Object tag) {
        View v = AppContext.getInstance().getReaderManager().getMainFrame().getRootLayout().findViewWithTag(tag);
        if (v == null) {
            throw new AssertionError("no view tagged " + tag);
        }
        v.performClick();
    }
}
