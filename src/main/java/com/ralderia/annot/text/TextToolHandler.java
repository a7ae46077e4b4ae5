package com.ralderia.annot.text;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.ralderia.app.common.OnResultListener;
import com.ralderia.app.util.ActionLogger;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.AnnotTool;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;

import java.util.ArrayList;

/**
 * The note tool: a tap on a page puts a note there, with the tool's colour, opacity and icon.
 * Unless it creates continuously the tool ends after one note.
 */
public class TextToolHandler extends AnnotTool {
    /** The side of a note's icon, in points. */
    static final float ICON_SIZE = 20;

    private int iconType = 1;
    private boolean continuousCreate;

    public TextToolHandler() {
        super("TextToolHandler", "Text");
    }

    @Override
    protected long getAnnotType() {
        return 1L;
    }

    public void setIconType(int iconType) {
        this.iconType = iconType;
    }

    public int getIconType() {
        return iconType;
    }

    public int getColor() {
        return color;
    }

    public int getOpacity() {
        return opacity;
    }

    public void setContinuousCreate(boolean continuous) {
        continuousCreate = continuous;
    }

    public boolean isContinuousCreate() {
        return continuousCreate;
    }

    @Override
    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public void setOpacity(int opacity) {
        this.opacity = opacity;
    }

    /** A note as the tool makes it, its icon's top left at the PDF point. */
    TA_Annot newNote(PointF pdfPoint, String author) {
        TA_Annot note = new TA_Annot(null, "Text");
        note.setNM(PdfUtil.generateUuid(null));
        note.setBBox(new DM_RectF(pdfPoint.x, pdfPoint.y, pdfPoint.x + ICON_SIZE, pdfPoint.y - ICON_SIZE));
        note.setColor(PdfUtil.swapRedBlue(color) & 0x00FFFFFF);
        note.setOpacity(PdfUtil.percentToAlpha(opacity));
        note.setIconType(iconType);
        note.setFlags(4);
        note.setAuthor(author);
        note.setSubject("Note");
        note.setContents("");
        String now = PdfUtil.currentPdfDate();
        note.setCreationDate(now);
        note.setModifiedDate(now);
        return note;
    }

    @Override
    public boolean onTouchEvent(final PageView pageView, MotionEvent event, int eventType, PointF point) {
        if (eventType != MotionEvent.ACTION_UP) {
            return eventType == MotionEvent.ACTION_DOWN || eventType == MotionEvent.ACTION_MOVE;
        }
        final PointF pdfPoint = new PointF(point.x, point.y);
        pageView.convertPageViewPtToPdfPt(pdfPoint);
        final int pageIndex = pageView.getPageIndex();
        ActionLogger.requestAuthorName(appHost.getMainFrame().getAttachedActivity(), docViewer.getDocument(),
                new ActionLogger.TextCallback() {
                    @Override
                    public void onResult(final String author) {
                        docViewer.getDocument().getPage(pageIndex, new OnResultListener<DM_Page, Void, Void>() {
                            @Override
                            public void onResult(boolean success, DM_Page page, Void b, Void c) {
                                if (!success) {
                                    return;
                                }
                                page.addAnnot(newNote(pdfPoint, author), true, false, new DM_Event.EventCallback() {
                                    @Override
                                    public void onEventFinished(DM_Event event, boolean ok, int errorCode, DM_Page result) {
                                        if (ok && !continuousCreate && isActive()) {
                                            appHost.getToolManager().setCurrentTool(null);
                                        }
                                    }
                                }, null);
                            }
                        });
                    }
                });
        return true;
    }

    @Override
    public void onDraw(PageView pageView, Canvas canvas) {
    }

    @Override
    public String getDisplayName() {
        return "Note";
    }

    @Override
    public ArrayList<Integer> getDisplayIcons() {
        return null;
    }
}
