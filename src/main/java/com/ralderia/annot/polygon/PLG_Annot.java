package com.ralderia.annot.polygon;

import android.graphics.PointF;

import com.ralderia.doc.model.AnnotData;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.doc.model.DM_UndoItem;

import java.util.ArrayList;

/** A polygon or polyline annotation: its vertices in PDF page space and the style of its end. */
public class PLG_Annot extends DM_Annot {
    protected ArrayList<PointF> mVertices = new ArrayList<PointF>();
    protected String mEndArrowStyle;

    public PLG_Annot(DM_Page page, String type) {
        super(page, type);
    }

    public ArrayList<PointF> getVertices() {
        return mVertices;
    }

    public String getEndArrowStyle() {
        return mEndArrowStyle;
    }

    @Override
    public void setProperties(AnnotData data) {
        super.setProperties(data);
        if (data instanceof PolygonAnnot) {
            mVertices = PolygonHelper.copyPoints(new ArrayList<PointF>(((PolygonAnnot) data).getPoints()));
            mEndArrowStyle = ((PolygonAnnot) data).getEndArrowStyle();
        } else if (data instanceof PLG_Annot) {
            mVertices = PolygonHelper.copyPoints(((PLG_Annot) data).getVertices());
            mEndArrowStyle = ((PLG_Annot) data).getEndArrowStyle();
        }
    }

    /** Takes the undo item's new values (or its old ones). */
    public void setProperties(DM_UndoItem undo, boolean useOldValue) {
        DM_RectF box = useOldValue ? undo.mOldBBox : undo.mBBox;
        setBBox(box);
        setColor(useOldValue ? undo.mOldColor : undo.mColor);
        setOpacity(useOldValue ? undo.mOldOpacity : undo.mOpacity);
        setLineWidth(useOldValue ? undo.mOldLineWidth : undo.mLineWidth);
        setContents(useOldValue ? undo.mOldContents : undo.mContents);
        setModifiedDate(useOldValue ? undo.mOldModifiedDate : undo.mModifiedDate);
        setBorderStyle(useOldValue ? undo.mOldBorderStyle : undo.mBorderStyle);
        if (undo instanceof PLG_UndoItem) {
            PLG_UndoItem item = (PLG_UndoItem) undo;
            mVertices = PolygonHelper.copyPoints(useOldValue ? item.mOldVertices : item.mVertices);
        }
    }

    @Override
    public DM_Annot clone() {
        PLG_Annot copy = (PLG_Annot) super.clone();
        copy.mVertices = PolygonHelper.copyPoints(mVertices);
        return copy;
    }
}
