package com.ralderia.annot.ink;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;

import com.ralderia.doc.PageView;
import com.ralderia.doc.model.AbstractAnnotHandler;
import com.ralderia.doc.model.AnnotData;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_UndoItem;

import java.util.ArrayList;

/**
 * The handler of ink annotations: adds them from strokes, selects, moves (strokes too) and
 * removes them. The strokes go to the engine in the undo item's slot 9 (InkUtils), the line
 * width in slot 1.
 */
public class InkAnnotHandler extends AbstractAnnotHandler {
    public InkAnnotHandler() {
        super("Ink");
    }

    @Override
    protected long getAnnotTypeId() {
        return new InkUtils().getTypeId();
    }

    @Override
    protected DM_Annot createAnnot(DM_Page page, AnnotData data) {
        IA_Annot ink = new IA_Annot(page, data.getType());
        ink.setProperties(data);
        ArrayList<ArrayList<PointF>> strokes = InkUtils.getInkList(((DM_UndoItem) data).mDatas);
        if (strokes != null) {
            ink.setInkList(InkUtils.copyInkList(strokes));
        }
        return ink;
    }

    @Override
    protected void fillUndoItem(DM_UndoItem undoItem, AnnotData data) {
        super.fillUndoItem(undoItem, data);
        ArrayList<ArrayList<PointF>> strokes = null;
        if (data instanceof IA_Annot) {
            strokes = ((IA_Annot) data).getInkList();
        } else if (data instanceof DM_UndoItem) {
            strokes = InkUtils.getInkList(((DM_UndoItem) data).mDatas);
        }
        if (strokes != null) {
            InkUtils.setInkList(undoItem.mDatas, InkUtils.copyInkList(strokes));
        }
        InkUtils.setThickness(undoItem.mDatas, Math.round(undoItem.mLineWidth));
    }

    @Override
    protected void applyValues(DM_Annot annot, DM_UndoItem undoItem) {
        super.applyValues(annot, undoItem);
        ArrayList<ArrayList<PointF>> strokes = InkUtils.getInkList(undoItem.mDatas);
        if (annot instanceof IA_Annot && strokes != null) {
            ((IA_Annot) annot).setInkList(InkUtils.copyInkList(strokes));
        }
    }

    @Override
    protected ArrayList<Path> getAnnotPaths(PageView pageView, DM_Annot annot) {
        return InkUtils.createPaths(pageView, (IA_Annot) annot);
    }

    /** The box and the strokes move together. */
    @Override
    protected void transformAnnot(PageView pageView, DM_Annot annot, Matrix matrix) {
        super.transformAnnot(pageView, annot, matrix);
        float[] xy = new float[2];
        for (ArrayList<PointF> stroke : ((IA_Annot) annot).getInkList()) {
            for (PointF p : stroke) {
                pageView.convertPdfPtToPageViewPt(p);
                xy[0] = p.x;
                xy[1] = p.y;
                matrix.mapPoints(xy);
                p.set(xy[0], xy[1]);
                pageView.convertPageViewPtToPdfPt(p);
            }
        }
    }

    @Override
    public void onDraw(PageView pageView, Canvas canvas, DM_Annot annot) {
        super.onDraw(pageView, canvas, annot);
        if (isTouching && selectedAnnot == annot && annot instanceof IA_Annot) {
            setPaintProperties(pageView, paint, annot);
            canvas.save();
            canvas.translate(lastPoint.x - downPoint.x, lastPoint.y - downPoint.y);
            for (Path path : getAnnotPaths(pageView, annot)) {
                canvas.drawPath(path, paint);
            }
            canvas.restore();
        }
    }
}
