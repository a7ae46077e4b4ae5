package com.ralderia.read.imp;

import static com.ralderia.read.imp.Annotating.*;
import static com.ralderia.read.imp.Reading.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.annot.text.TA_Annot;
import com.ralderia.app.AppContext;
import com.ralderia.constants.ToolTags;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.view.propertybar.imp.PropertyBarImpl;

import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;

/** Notes: placed with the note tool, selected, restyled, moved, deleted, undone and redone, saved. */
@RunWith(RobolectricTestRunner.class)
public class NoteTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File file;
    private ActivityController<RD_ReadActivity> c;

    @Before
    public void openWithNoteTool() throws Exception {
        file = pdf(tmp.newFile("notes.pdf"));
        c = openLoaded(file);
        setAuthor("Tester");
        AppContext.getInstance().getLicenseManager().setValid(true);
    }

    private DM_Annot placeNote() throws InterruptedException {
        clickTag(ToolTags.TAG_NOTE);
        assertEquals("TextToolHandler", AppContext.getInstance().getReaderManager().getToolManager().getCurrentTool().getName());
        tapAt(0, 300, 400);
        return waitForAnnot(0, "Text");
    }

    private void saveAndClose() throws InterruptedException {
        key(c.get(), KeyEvent.KEYCODE_BACK);
        choose(R.string.rv_back_save);
        until("closed", () -> c.get().isFinishing());
    }

    @Test
    public void aNoteToolTapPutsANoteThereAndSavingKeepsIt() throws Exception {
        DM_Annot note = placeNote();
        assertEquals("Tester", note.getAuthor());
        assertEquals(300, note.getBBox().left, 0.5);
        assertEquals(400, note.getBBox().top, 0.5);
        assertNull(AppContext.getInstance().getReaderManager().getToolManager().getCurrentTool());
        assertTrue(docView().getDocument().isModified());
        saveAndClose();
        List<PDAnnotation> saved = saved(file, 0, "Text");
        assertEquals(1, saved.size());
        assertEquals(note.getNM(), saved.get(0).getAnnotationName());
        assertEquals("Tester", saved.get(0).getCOSObject().getString(org.apache.pdfbox.cos.COSName.T));
        assertEquals("Comment", saved.get(0).getCOSObject().getNameAsString(org.apache.pdfbox.cos.COSName.NAME));
    }

    @Test
    public void aSelectedNoteTakesANewColourAndIconAndUndoRedoThem() throws Exception {
        DM_Annot note = placeNote();
        tapAt(0, 310, 390);
        DM_Document doc = docView().getDocument();
        assertSame(note, doc.getCurrentAnnot());
        clickBar(5); // the selected note's menu: properties
        clickBar("1:" + 0xFF00CC00); // green
        until("green", () -> note.getColor() == 0x00CC00);
        clickBar("64:3"); // the Note icon
        until("icon", () -> ((TA_Annot) note).getIconType() == 3);

        Thread.sleep(550);
        clickTag(ToolTags.UNDO);
        until("icon undone", () -> ((TA_Annot) note).getIconType() == 1);
        Thread.sleep(550); // the undo buttons take no second click within half a second
        clickTag(ToolTags.REDO);
        until("icon redone", () -> ((TA_Annot) note).getIconType() == 3);
        saveAndClose();
        PDAnnotation saved = saved(file, 0, "Text").get(0);
        assertEquals("Note", saved.getCOSObject().getNameAsString(org.apache.pdfbox.cos.COSName.NAME));
        assertEquals(0.8f, saved.getColor().getComponents()[1], 0.01f);
    }

    @Test
    public void aColourTouchedInTheNoteToolsBarOnScreenIsTheNextNotesSaved() throws Exception {
        clickTag(ToolTags.TAG_NOTE);
        View root = AppContext.getInstance().getReaderManager().getMainFrame().getRootLayout();
        View colour = root.findViewWithTag(ToolTags.TAG_PROPERTY);
        idle(50);
        for (int tag : new int[] { ToolTags.TAG_MORE, ToolTags.TAG_OK, ToolTags.TAG_CONTINUOUS }) {
            Rect next = drawn(root.findViewWithTag(tag));
            assertTrue("the colour item is as large as item " + tag + ", " + next + ": " + drawn(colour),
                    drawn(colour).width() >= next.width() && drawn(colour).height() >= next.height());
        }
        touchDrawn(colour);
        View bar = PropertyBarImpl.getInstance().getContentView();
        assertTrue("the bar is above the colour item", drawn(bar).bottom <= drawn(colour).top);
        touchDrawn(bar.findViewWithTag("1:" + 0xFF00CC00)); // green
        tapAt(0, 300, 400);
        assertEquals(0x00CC00, waitForAnnot(0, "Text").getColor());
        saveAndClose();
        assertEquals(0.8f, saved(file, 0, "Text").get(0).getColor().getComponents()[1], 0.01f);
    }

    @Test
    public void aSelectedNoteIsLetGoWhenTheScreenIsIdle() throws Exception {
        placeNote();
        tapAt(0, 310, 390);
        assertNotNull(docView().getDocument().getCurrentAnnot());
        until("let go after five idle seconds", () -> docView().getDocument().getCurrentAnnot() == null);
    }

    @Test
    public void aDeletedNoteComesBackWithUndo() throws Exception {
        String nm = placeNote().getNM();
        tapAt(0, 310, 390);
        clickBar(2); // delete
        until("deleted", () -> annots(0, "Text").isEmpty());
        Thread.sleep(550); // the undo button takes no second click within half a second
        clickTag(ToolTags.UNDO);
        until("back", () -> annots(0, "Text").size() == 1 && nm.equals(annots(0, "Text").get(0).getNM()));
    }
}
