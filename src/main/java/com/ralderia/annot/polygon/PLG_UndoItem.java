package com.ralderia.annot.polygon;

import android.graphics.PointF;

import com.ralderia.doc.model.AbstractAnnotHandler;
import com.ralderia.doc.model.AnnotData;

import java.util.ArrayList;
import java.util.List;

/** The undo item of a polygon or polyline change; it also carries the vertices, new (and old). */
public class PLG_UndoItem extends AbstractAnnotHandler.UndoItem implements PolygonAnnot {
    public ArrayList<PointF> mVertices = new ArrayList<PointF>();
    public ArrayList<PointF> mOldVertices = new ArrayList<PointF>();
    public String mEndArrowStyle;
    public String mStartArrowStyle;

    public PLG_UndoItem(int kind) {
        super(kind);
    }

    @Override
    public void setCurrentValue(AnnotData data) {
        super.setCurrentValue(data);
        if (data instanceof PolygonAnnot) {
            mVertices = PolygonHelper.copyPoints(new ArrayList<PointF>(((PolygonAnnot) data).getPoints()));
            mEndArrowStyle = ((PolygonAnnot) data).getEndArrowStyle();
            mStartArrowStyle = ((PolygonAnnot) data).getPolyHeadStyle();
        } else if (data instanceof PLG_Annot) {
            // no line endings: the annotation keeps no start, and a change keeps both as they are
            mVertices = PolygonHelper.copyPoints(((PLG_Annot) data).getVertices());
        }
    }

    @Override
    public void setOldValue(AnnotData data) {
        super.setOldValue(data);
        if (data instanceof PLG_Annot) {
            mOldVertices = PolygonHelper.copyPoints(((PLG_Annot) data).getVertices());
        }
    }

    @Override
    protected AbstractAnnotHandler.UndoItem reversed() {
        PLG_UndoItem copy = (PLG_UndoItem) super.reversed();
        copy.mVertices = mOldVertices;
        copy.mOldVertices = mVertices;
        return copy;
    }

    @Override
    public List<PointF> getPoints() {
        return mVertices;
    }

    @Override
    public String getEndArrowStyle() {
        return mEndArrowStyle;
    }
}
