package com.ralderia.annot.ft.callout;

import com.ralderia.annot.ft.typewriter.TW_Annot;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_PointF;
import com.ralderia.doc.model.DM_RectF;

/**
 * A callout (FreeText with a callout line): a typewriter text's values, the line's start, knee and
 * end points (PDF page space) and its head and tail styles, and the text box's insets in the
 * annotation's box (RD).
 */
public class CO_Annot extends TW_Annot {
    protected DM_PointF mStartingPt = new DM_PointF(0, 0);
    protected DM_PointF mKneePt = new DM_PointF(0, 0);
    protected DM_PointF mEndingPt = new DM_PointF(0, 0);
    protected String mHeadStyle = "None";
    protected String mTailStyle = "None";
    protected DM_RectF mRdRect = new DM_RectF();

    public CO_Annot(DM_Page page, String type) {
        super(page, type);
    }

    public DM_PointF getStartingPt() {
        return mStartingPt;
    }

    public DM_PointF getKneePt() {
        return mKneePt;
    }

    public DM_PointF getEndingPt() {
        return mEndingPt;
    }

    public String getHeadStyle() {
        return mHeadStyle;
    }

    public String getTailStyle() {
        return mTailStyle;
    }

    public DM_RectF getRdRect() {
        return mRdRect;
    }
}
