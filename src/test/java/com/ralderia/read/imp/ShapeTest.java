package com.ralderia.read.imp;

import static com.ralderia.read.imp.Annotating.*;
import static com.ralderia.read.imp.Reading.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.annot.polygon.PLG_Annot;
import com.ralderia.app.AppContext;
import com.ralderia.constants.ToolTags;
import com.ralderia.doc.Tool;
import com.ralderia.doc.ToolManager;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.view.propertybar.imp.PropertyBarImpl;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquareCircle;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;

/** Shapes and stamps drawn with their tools (chosen in the More bar); a selected shape dragged to another place, and undone. */
@RunWith(RobolectricTestRunner.class)
public class ShapeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File file;
    private ActivityController<RD_ReadActivity> c;
    private ToolManager tools;

    @Before
    public void open() throws Exception {
        file = pdf(tmp.newFile("shapes.pdf"));
        c = openLoaded(file);
        setAuthor("Tester");
        AppContext.getInstance().getLicenseManager().setValid(true);
        tools = AppContext.getInstance().getReaderManager().getToolManager();
    }

    private void saveAndClose() throws InterruptedException {
        key(c.get(), KeyEvent.KEYCODE_BACK);
        choose(R.string.rv_back_save);
        until("closed", () -> c.get().isFinishing());
    }

    @Test
    public void aCircleDrawnMovesWithTheFingerAndTheMoveUndoes() throws Exception {
        tools.setCurrentTool(tools.getTool("CircleTool"));
        dragAt(0, 100, 400, 200, 300);
        DM_Annot circle = waitForAnnot(0, "Circle");
        assertEquals(100, circle.getBBox().left, 1);
        assertEquals(400, circle.getBBox().top, 1);
        tools.setCurrentTool((Tool) null);

        tapAt(0, 150, 350);
        assertSame(circle, docView().getDocument().getCurrentAnnot());
        dragAt(0, 150, 350, 250, 350);
        until("moved", () -> Math.abs(circle.getBBox().left - 200) < 1);
        Thread.sleep(550); // the undo button takes no second click within half a second
        clickTag(ToolTags.UNDO);
        until("moved back", () -> Math.abs(annots(0, "Circle").get(0).getBBox().left - 100) < 1);
        saveAndClose();
        PDAnnotation saved = saved(file, 0, "Circle").get(0);
        assertEquals(100, saved.getRectangle().getLowerLeftX(), 1);
        assertEquals(300, saved.getRectangle().getLowerLeftY(), 1);
        try (PDDocument d = Loader.loadPDF(file)) {
            assertEquals(2, ((PDAnnotationSquareCircle) d.getPage(0).getAnnotations().get(1)).getBorderStyle().getWidth(), 0.01);
        }
    }

    @Test
    public void aLowCircleOnTheRightHasItsWholeStyleBarOnScreenAboveIt() throws Exception {
        tools.setCurrentTool(tools.getTool("CircleTool"));
        dragAt(0, 480, 400, 560, 330);
        DM_Annot circle = waitForAnnot(0, "Circle");
        tools.setCurrentTool((Tool) null);
        tapAt(0, 520, 365);
        View bar = PropertyBarImpl.getInstance().getContentView();
        touchDrawn(bar.findViewWithTag(5)); // its menu's style
        touchDrawn(bar.findViewWithTag("1:" + 0xFFFFFFFF)); // the last colour, white
        until("white", () -> circle.getColor() == 0xFFFFFF);
        touchDrawn(bar.findViewWithTag("4:12")); // the widest line
        until("widest", () -> circle.getLineWidth() == 12);
        int[] page = new int[2];
        docView().getContainer().getLocationInWindow(page);
        assertTrue("the bar is above the circle", drawn(bar).bottom <= page[1] + at(0, 520, 400).y + 1);
    }

    @Test
    public void aTouchOnEachMoreBarEntryWhereItIsDrawnMakesItsToolCurrent() throws Exception {
        String[][] labels = { { "Circle", "CircleTool" }, { "Square", "SquareTool" }, { "Polygon", "PolygonTool" },
                { "Cloud", "PolygonCloudTool" }, { "Polyline", "PolyLineTool" }, { "Pen", "InkToolHandler" },
                { "Stamp", "StampHandler" }, { "Insert text", "InsertTextToolHandler" },
                { "Replace text", "ReplaceTextToolHandler" }, { "File attachment", "FileAttachmentTool" } };
        for (String[] label : labels) {
            chooseTool(label[0]);
            assertEquals(label[0], label[1], tools.getCurrentTool().getName());
        }
    }

    @Test
    public void aToolsOwnLabelAndIconShowInItsMoreBarEntry() {
        clickTag(ToolTags.TAG_NOTE);
        clickTag(ToolTags.TAG_MORE);
        assertNotNull(moreEntry(c.get().getString(R.string.fx_string_fileattachment)).getCompoundDrawables()[1]);
    }

    @Test
    public void polygonCloudAndPolylineAreFinishedByTheToolItemUndoneAndSaved() throws Exception {
        String[][] kinds = { { "Polygon", "Polygon", null }, { "Cloud", "Polygon", "PolygonCloud" }, { "Polyline", "PolyLine", null } };
        for (String[] kind : kinds) {
            chooseTool(kind[0]);
            int before = annots(0, kind[1]).size();
            for (float[] p : new float[][] { { 100, 400 }, { 200, 450 }, { 300, 400 }, { 250, 300 }, { 150, 300 } }) {
                tapAt(0, p[0], p[1]);
            }
            clickTag(ToolTags.TAG_OK);
            until(kind[0] + " made", () -> annots(0, kind[1]).size() == before + 1);
            PLG_Annot shape = (PLG_Annot) annots(0, kind[1]).get(before);
            assertEquals(5, shape.getVertices().size());
            assertEquals(100, shape.getVertices().get(0).x, 1);
            assertEquals(400, shape.getVertices().get(0).y, 1);
            assertEquals(kind[2], shape.getIntent());
            key(c.get(), KeyEvent.KEYCODE_BACK);
            assertNull(tools.getCurrentTool());
            assertNull(AppContext.getInstance().getReaderManager().getMainFrame().getToolPanel().getContentView().findViewWithTag(ToolTags.TAG_OK));
        }
        undoAndRedoThePolyline();
        saveAndClose();
        try (PDDocument d = Loader.loadPDF(file)) {
            List<PDAnnotation> saved = d.getPage(0).getAnnotations();
            assertEquals(4, saved.size()); // the form field, two polygons, the polyline
            assertEquals(10, saved.get(2).getCOSObject().getCOSArray(COSName.VERTICES).size());
            assertEquals("PolygonCloud", saved.get(2).getCOSObject().getNameAsString(COSName.IT));
            assertEquals("C", saved.get(2).getCOSObject().getCOSDictionary(COSName.BE).getNameAsString(COSName.S));
            assertEquals("PolyLine", saved.get(3).getSubtype());
            assertEquals(10, saved.get(3).getCOSObject().getCOSArray(COSName.VERTICES).size());
        }
    }

    @Test
    public void aPolylineOfTwoVerticesIsKeptUndoneAndRedone() throws Exception {
        chooseTool("Polyline");
        tapAt(0, 100, 400);
        tapAt(0, 300, 450);
        clickTag(ToolTags.TAG_OK);
        until("made", () -> annots(0, "PolyLine").size() == 1);
        assertEquals(2, ((PLG_Annot) annots(0, "PolyLine").get(0)).getVertices().size());
        key(c.get(), KeyEvent.KEYCODE_BACK);
        undoAndRedoThePolyline();
    }

    /** Undoes the page's only polyline, then redoes it. */
    private void undoAndRedoThePolyline() throws Exception {
        Thread.sleep(550); // the undo button takes no second click within half a second
        clickTag(ToolTags.UNDO);
        until("polyline undone", () -> annots(0, "PolyLine").isEmpty());
        Thread.sleep(550);
        clickTag(ToolTags.REDO);
        until("polyline redone", () -> annots(0, "PolyLine").size() == 1);
    }

    @Test
    public void aStampIsSavedWithItsLook() throws Exception {
        chooseTool("Stamp");
        tapAt(0, 100, 600);
        waitForAnnot(0, "Stamp");
        key(c.get(), KeyEvent.KEYCODE_BACK);
        saveAndClose();
        try (PDDocument d = Loader.loadPDF(file)) {
            PDAnnotation stamp = d.getPage(0).getAnnotations().get(1);
            assertEquals("Approved", stamp.getCOSObject().getNameAsString(COSName.NAME));
            assertTrue(new String(stamp.getNormalAppearanceStream().getContentStream().toByteArray(), "ISO-8859-1").contains("(Approved) Tj"));
        }
    }
}
