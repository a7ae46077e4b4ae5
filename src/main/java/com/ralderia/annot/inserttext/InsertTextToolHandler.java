package com.ralderia.annot.inserttext;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.common.OnResultListener;
import com.ralderia.app.util.ActionLogger;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.PageView;
import com.ralderia.doc.Tool;
import com.ralderia.doc.model.AnnotTool;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.doc.model.DM_TextPage;
import com.ralderia.view.dialog.FormDialog;
import com.ralderia.view.propertybar.PropertyBar;

import java.util.ArrayList;

/**
 * The insert text (type 1) or replace text (type 2) tool: a tap next to a character of a page asks
 * for the text to insert there (or to put in the place of the word) and marks the place with a
 * caret whose comment is that text; a replacing caret has the intent Replace.
 */
public class InsertTextToolHandler extends AnnotTool {
    private final int mode;
    private final PropertyBar.PropertyChangeListener listener;

    public InsertTextToolHandler(PropertyBar.PropertyChangeListener listener, int mode) {
        super(mode == 1 ? "InsertTextToolHandler" : "ReplaceTextToolHandler", "Caret");
        this.mode = mode;
        this.listener = listener;
    }

    @Override
    protected long getAnnotType() {
        return 14L;
    }

    /** Takes the tool's saved style. */
    public void init() {
        color = ActionLogger.readInt(settings, "Color", 0xFF1A9FFF);
        opacity = ActionLogger.readInt(settings, "Opacity", 100);
    }

    public void uninit() {
        releaseTool();
    }

    public void onActivityDestroyed() {
        releaseTool();
    }

    /** While the tool is active the property bar's changes go to the module. */
    public void onToolChanged(Tool oldTool, Tool newTool) {
        if (newTool == this) {
            appHost.getMainFrame().getPropertyBar().setPropertyChangeListener(listener);
        }
    }

    @Override
    public boolean onTouchEvent(PageView pageView, MotionEvent event, int eventType, PointF point) {
        if (eventType != MotionEvent.ACTION_UP) {
            return eventType == MotionEvent.ACTION_DOWN || eventType == MotionEvent.ACTION_MOVE;
        }
        final DM_Page page = pageView.getDMPage();
        if (page == null) {
            return true;
        }
        PointF p = new PointF(point.x, point.y);
        pageView.convertPageViewPtToPdfPt(p);
        int index = page.getTextPage().getCharIndexAtPoint(p, 20, 20);
        if (index < 0) {
            return true;
        }
        DM_TextPage.CharInfo c = page.getTextPage().getCharInfo(index);
        // the caret stands at the end of the character, on its baseline
        float x = c.mCharBox.right;
        float bottom = Math.min(c.mCharBox.top, c.mCharBox.bottom);
        final DM_RectF box = new DM_RectF(x - 5, bottom + 8, x + 5, bottom - 2);
        final FormDialog dialog = new FormDialog(appHost.getMainFrame().getAttachedActivity());
        dialog.setTitle(mode == 1 ? R.string.annot_insert_text : R.string.annot_replace_text);
        dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                addCaret(page.getPageIndex(), box, dialog.getInputView().getText().toString());
            }
        });
        dialog.show();
        return true;
    }

    private void addCaret(int pageIndex, DM_RectF box, String text) {
        final DM_Annot caret = new DM_Annot(null, type);
        caret.setNM(PdfUtil.generateUuid(null));
        caret.setBBox(box);
        caret.setColor(PdfUtil.swapRedBlue(color) & 0x00FFFFFF);
        caret.setOpacity(PdfUtil.percentToAlpha(opacity));
        caret.setContents(text);
        caret.setIntent(mode == 2 ? "Replace" : null);
        caret.setFlags(4);
        caret.setAuthor(ActionLogger.getAuthor(docViewer.getDocument()));
        String now = PdfUtil.currentPdfDate();
        caret.setCreationDate(now);
        caret.setModifiedDate(now);
        docViewer.getDocument().getPage(pageIndex, new OnResultListener<DM_Page, Void, Void>() {
            @Override
            public void onResult(boolean success, DM_Page page, Void b, Void c) {
                if (success) {
                    page.addAnnot(caret, true, false, null, null);
                }
            }
        });
    }

    @Override
    public void onDraw(PageView pageView, Canvas canvas) {
    }

    @Override
    public String getDisplayName() {
        return mode == 1 ? "Insert text" : "Replace text";
    }

    @Override
    public ArrayList<Integer> getDisplayIcons() {
        return null;
    }
}
