package com.ralderia.annot.circle;

import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;

import java.util.ArrayList;

/**
 * A circle (Circle annotation): its box is the annotation's, its border the style, width and dash
 * pattern, and its rect differences (RD: left, bottom, right, top insets of the drawn shape in the
 * box).
 */
public class CIR_CIRAnnot extends DM_Annot {
    protected ArrayList<Float> mDashes = new ArrayList<Float>();
    protected DM_RectF mRdRect = new DM_RectF();

    public CIR_CIRAnnot(DM_Page page, String type) {
        super(page, type);
    }

    @Override
    public ArrayList<Float> getDashes() {
        return mDashes;
    }

    public DM_RectF getRdRect() {
        return mRdRect;
    }
}
