package com.ralderia.annot.circle;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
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
import com.ralderia.read.ReaderManager;
import com.ralderia.view.propertybar.PropertyBar;
import com.ralderia.view.propertybar.listener.PropertyChangeListener;

import java.util.ArrayList;

/**
 * The circle (type id 112) or square (113) tool: a finger drawn across a page makes the shape
 * that fills the rectangle between where it went down and where it lifted, in the tool's colour,
 * opacity and line width. While the tool is active the property bar's changes go to the
 * module's listener.
 */
public class AnnotPropertyBar extends AnnotTool {
    private final int typeId;
    private final PropertyBar.PropertyChangeListener listener;
    private int pageIndex = -1;
    private final PointF start = new PointF();
    private final PointF end = new PointF();
    private final Paint paint = new Paint();

    public AnnotPropertyBar(ReaderManager reader, PropertyChangeListener listener, int typeId) {
        super(typeId == 112 ? "CircleTool" : "SquareTool", typeId == 112 ? "Circle" : "Square");
        this.typeId = typeId;
        this.listener = AnnotPropertyModel.adapt(listener);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
    }

    @Override
    protected long getAnnotType() {
        return typeId;
    }

    /** Takes the tool's saved style. */
    public void initialize() {
        color = ActionLogger.readInt(settings, "Color", 0xFFFF0000);
        opacity = ActionLogger.readInt(settings, "Opacity", 100);
        thickness = ActionLogger.readInt(settings, "Thickness", 2);
    }

    public void setLineWidth(float width) {
        setThickness(width);
    }

    /** Drops the shape being drawn. */
    public void cancel() {
        pageIndex = -1;
    }

    public void release() {
        releaseTool();
    }

    public void destroy() {
        cancel();
    }

    /** Entering the tool makes the property bar report to the module; leaving it drops the drawing. */
    public void onToolChanged(Tool last, Tool newOne) {
        if (newOne == this) {
            appHost.getMainFrame().getPropertyBar().setPropertyChangeListener(listener);
        } else if (last == this) {
            cancel();
        }
    }

    @Override
    public boolean onTouchEvent(PageView pageView, MotionEvent event, int eventType, PointF point) {
        switch (eventType) {
            case MotionEvent.ACTION_DOWN:
                pageIndex = pageView.getPageIndex();
                start.set(point);
                end.set(point);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pageIndex == pageView.getPageIndex()) {
                    end.set(point);
                    pageView.invalidate((Rect) null);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (pageIndex == pageView.getPageIndex()) {
                    end.set(point);
                    create(pageView);
                }
                return true;
            default:
                cancel();
                return false;
        }
    }

    private void create(PageView pageView) {
        RectF rect = new RectF(Math.min(start.x, end.x), Math.min(start.y, end.y), Math.max(start.x, end.x), Math.max(start.y, end.y));
        int index = pageIndex;
        cancel();
        pageView.invalidate((Rect) null);
        if (rect.width() < 5 || rect.height() < 5) {
            return;
        }
        pageView.convertPageViewRectToPdfRect(rect);
        final DM_Annot shape = new DM_Annot(null, type);
        shape.setNM(PdfUtil.generateUuid(null));
        shape.setBBox(new DM_RectF(rect.left, Math.max(rect.top, rect.bottom), rect.right, Math.min(rect.top, rect.bottom)));
        shape.setColor(PdfUtil.swapRedBlue(color) & 0x00FFFFFF);
        shape.setOpacity(PdfUtil.percentToAlpha(opacity));
        shape.setLineWidth(thickness);
        shape.setBorderStyle("S");
        shape.setFlags(4);
        shape.setAuthor(ActionLogger.getAuthor(docViewer.getDocument()));
        String now = PdfUtil.currentPdfDate();
        shape.setCreationDate(now);
        shape.setModifiedDate(now);
        docViewer.getDocument().getPage(index, new OnResultListener<DM_Page, Void, Void>() {
            @Override
            public void onResult(boolean success, DM_Page page, Void b, Void c) {
                if (success) {
                    page.addAnnot(shape, true, false, null, null);
                }
            }
        });
    }

    @Override
    public void onDraw(PageView pageView, Canvas canvas) {
        if (pageIndex != pageView.getPageIndex()) {
            return;
        }
        setPaintProperties(pageView, paint);
        RectF rect = new RectF(Math.min(start.x, end.x), Math.min(start.y, end.y), Math.max(start.x, end.x), Math.max(start.y, end.y));
        if (typeId == 112) {
            canvas.drawOval(rect, paint);
        } else {
            canvas.drawRect(rect, paint);
        }
    }

    @Override
    public String getDisplayName() {
        return typeId == 112 ? "Circle" : "Square";
    }

    @Override
    public ArrayList<Integer> getDisplayIcons() {
        return null;
    }
}
