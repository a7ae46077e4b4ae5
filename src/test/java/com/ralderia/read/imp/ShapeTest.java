package com.ralderia.read.imp;

import static com.ralderia.read.imp.Annotating.*;
import static com.ralderia.read.imp.Reading.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.KeyEvent;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.constants.ToolTags;
import com.ralderia.doc.Tool;
import com.ralderia.doc.ToolManager;
import com.ralderia.doc.model.DM_Annot;

import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** A shape drawn with its tool; the selected shape dragged to another place, and undone. */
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
    }
}
