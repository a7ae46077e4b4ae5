package com.ralderia.read.imp;

import static com.ralderia.read.imp.Annotating.*;
import static com.ralderia.read.imp.Reading.*;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ralderia.app.AppContext;
import com.ralderia.constants.ToolTags;
import com.ralderia.read.panel.annot.AnnotPanelModule;
import com.ralderia.read.panel.bookmark.BookmarkPanelModule;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquare;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The reader's panel: the annotations tab lists the document's annotations and goes to one; the outline tab goes to a chapter. */
@RunWith(RobolectricTestRunner.class)
public class PanelTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static List<ListView> lists(View v, List<ListView> into) {
        if (v instanceof ListView && v.isShown()) {
            into.add((ListView) v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            lists(((ViewGroup) v).getChildAt(i), into);
        }
        return into;
    }

    private static ListView list(int index) {
        return lists(AppContext.getInstance().getReaderManager().getMainFrame().getRootLayout(), new ArrayList<ListView>()).get(index);
    }

    private static void tab(int type) {
        clickTag(ToolTags.PANEL);
        AppContext.getInstance().getReaderManager().getMainFrame().getPanelManager().getContentView().findViewWithTag(type).performClick();
    }

    private static void clickRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void theAnnotationsTabListsThemByPageAndGoesToOne() throws Exception {
        File file = pdf(tmp.newFile("panel.pdf"));
        try (PDDocument doc = Loader.loadPDF(file)) {
            PDAnnotationText note = new PDAnnotationText();
            note.setRectangle(new PDRectangle(100, 600, 20, 20));
            note.setAnnotationName("note-1");
            note.setContents("first");
            doc.getPage(0).getAnnotations().add(note);
            PDAnnotationSquare square = new PDAnnotationSquare();
            square.setRectangle(new PDRectangle(100, 300, 100, 50));
            square.setAnnotationName("square-3");
            doc.getPage(2).getAnnotations().add(square);
            doc.save(file);
        }
        openLoaded(file);
        tab(AnnotPanelModule.PANEL_TYPE);
        ListView list = list(0);
        until("listed", () -> list.getAdapter().getCount() == 4); // page 1, the note, page 3, the square
        clickRow(list, 3);
        until("at the square", () -> docView().getDocument().getCurrentAnnot() != null);
        assertEquals("square-3", docView().getDocument().getCurrentAnnot().getNM());
        assertEquals(2, docView().getCurrentPageIndex());
    }

    @Test
    public void theOutlineTabGoesToTheChapter() throws Exception {
        openLoaded(pdf(tmp.newFile("outline.pdf")));
        tab(BookmarkPanelModule.PANEL_TYPE);
        ListView outline = list(0);
        until("outline", () -> outline.getAdapter().getCount() == 3);
        assertEquals("Chapter 3", outline.getAdapter().getItem(2));
        clickRow(outline, 2);
        until("on page 3", () -> docView().getCurrentPageIndex() == 2);
    }
}
