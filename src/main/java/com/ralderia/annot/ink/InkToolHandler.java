package com.ralderia.annot.ink;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.ralderia.app.common.OnResultListener;
import com.ralderia.app.util.ActionLogger;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.AnnotTool;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;

import java.util.ArrayList;

/**
 * The pen: strokes drawn on one page, in the tool's colour, opacity and thickness. They become one
 * ink annotation when the tool is turned off (the reader hides undo and redo meanwhile).
 */
public class InkToolHandler extends AnnotTool {
    protected final ArrayList<ArrayList<PointF>> strokes = new ArrayList<ArrayList<PointF>>();
    protected int pageIndex = -1;
    private ArrayList<PointF> stroke;
    private final Paint paint = new Paint();

    public InkToolHandler() {
        this("InkToolHandler");
    }

    protected InkToolHandler(String name) {
        super(name, "Ink");
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected long getAnnotType() {
        return new InkUtils().getTypeId();
    }

    @Override
    public boolean onTouchEvent(PageView pageView, MotionEvent event, int eventType, PointF point) {
        if (pageIndex != -1 && pageIndex != pageView.getPageIndex()) {
            return true;
        }
        PointF p = new PointF(point.x, point.y);
        InkUtils.clampPoint(pageView, p);
        switch (eventType) {
            case MotionEvent.ACTION_DOWN:
                pageIndex = pageView.getPageIndex();
                stroke = new ArrayList<PointF>();
                stroke.add(p);
                strokes.add(stroke);
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (stroke != null) {
                    stroke.add(p);
                    pageView.invalidate((Rect) null);
                }
                if (eventType == MotionEvent.ACTION_UP) {
                    stroke = null;
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onDraw(PageView pageView, Canvas canvas) {
        if (pageView.getPageIndex() != pageIndex) {
            return;
        }
        setPaintProperties(pageView, paint);
        for (ArrayList<PointF> s : strokes) {
            Path path = new Path();
            for (int i = 0; i < s.size(); i++) {
                if (i == 0) {
                    path.moveTo(s.get(i).x, s.get(i).y);
                } else {
                    path.lineTo(s.get(i).x, s.get(i).y);
                }
            }
            canvas.drawPath(path, paint);
        }
    }

    /** The strokes drawn become an ink annotation. */
    @Override
    public void onDeactivate() {
        super.onDeactivate();
        if (strokes.isEmpty() || pageIndex < 0) {
            reset();
            return;
        }
        final PageView pageView = docViewer.getPageView(pageIndex);
        if (pageView == null) {
            reset();
            return;
        }
        final IA_Annot ink = new IA_Annot(null, "Ink");
        DM_RectF box = new DM_RectF();
        ink.setInkList(new InkUtils().convertInkList(pageView, strokes, box));
        float margin = thickness;
        ink.setBBox(new DM_RectF(box.left - margin, Math.max(box.top, box.bottom) + margin, box.right + margin, Math.min(box.top, box.bottom) - margin));
        ink.setNM(PdfUtil.generateUuid(null));
        ink.setColor(PdfUtil.swapRedBlue(color) & 0x00FFFFFF);
        ink.setOpacity(PdfUtil.percentToAlpha(opacity));
        ink.setLineWidth(thickness);
        ink.setFlags(4);
        ink.setAuthor(ActionLogger.getAuthor(docViewer.getDocument()));
        String now = PdfUtil.currentPdfDate();
        ink.setCreationDate(now);
        ink.setModifiedDate(now);
        int index = pageIndex;
        reset();
        docViewer.getDocument().getPage(index, new OnResultListener<DM_Page, Void, Void>() {
            @Override
            public void onResult(boolean success, DM_Page page, Void b, Void c) {
                if (success) {
                    page.addAnnot(ink, true, false, null, null);
                }
            }
        });
    }

    protected void reset() {
        strokes.clear();
        stroke = null;
        pageIndex = -1;
    }

    @Override
    public String getDisplayName() {
        return "Pen";
    }

    @Override
    public ArrayList<Integer> getDisplayIcons() {
        return null;
    }
}
