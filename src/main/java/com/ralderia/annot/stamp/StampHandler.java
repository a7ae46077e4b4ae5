package com.ralderia.annot.stamp;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.ralderia.app.common.OnResultListener;
import com.ralderia.app.util.ActionLogger;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.PageView;
import com.ralderia.doc.Tool;
import com.ralderia.doc.model.AnnotTool;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;

import java.util.ArrayList;

/**
 * The stamp tool: a tap on a page puts the tool's stamp (a standard stamp name, Approved unless
 * chosen otherwise) there, 150 by 50 points with its top left at the tap.
 */
public class StampHandler extends AnnotTool {
    private String stampName = "Approved";

    public StampHandler() {
        super("StampHandler", "Stamp");
    }

    @Override
    protected long getAnnotType() {
        return 13L;
    }

    /** Takes the saved stamp. */
    public void initialize() {
        color = ActionLogger.readInt(settings, "Color", 0xFFFF0000);
    }

    public void setStampName(String stampName) {
        this.stampName = stampName;
    }

    /** Leaving the tool closes its property bar. */
    public void onToolChanged(Tool oldTool, Tool newTool) {
        if (oldTool == this) {
            releaseTool();
        }
    }

    @Override
    public boolean onTouchEvent(PageView pageView, MotionEvent event, int eventType, PointF point) {
        if (eventType != MotionEvent.ACTION_UP) {
            return eventType == MotionEvent.ACTION_DOWN || eventType == MotionEvent.ACTION_MOVE;
        }
        PointF p = new PointF(point.x, point.y);
        pageView.convertPageViewPtToPdfPt(p);
        final DM_Annot stamp = new DM_Annot(null, type);
        stamp.setNM(PdfUtil.generateUuid(null));
        stamp.setBBox(new DM_RectF(p.x, p.y, p.x + 150, p.y - 50));
        stamp.setColor(PdfUtil.swapRedBlue(color) & 0x00FFFFFF);
        stamp.setSubject(stampName);
        stamp.setFlags(4);
        stamp.setAuthor(ActionLogger.getAuthor(docViewer.getDocument()));
        String now = PdfUtil.currentPdfDate();
        stamp.setCreationDate(now);
        stamp.setModifiedDate(now);
        docViewer.getDocument().getPage(pageView.getPageIndex(), new OnResultListener<DM_Page, Void, Void>() {
            @Override
            public void onResult(boolean success, DM_Page page, Void b, Void c) {
                if (success) {
                    page.addAnnot(stamp, true, false, null, null);
                }
            }
        });
        return true;
    }

    @Override
    public void onDraw(PageView pageView, Canvas canvas) {
    }

    @Override
    public String getDisplayName() {
        return "Stamp";
    }

    @Override
    public ArrayList<Integer> getDisplayIcons() {
        return null;
    }
}
