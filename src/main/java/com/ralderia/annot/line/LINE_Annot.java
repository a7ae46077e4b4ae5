package com.ralderia.annot.line;

import android.graphics.PointF;

import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Page;

import java.util.ArrayList;

/**
 * A line (Line annotation): its two end points (PDF page space), the ending style of each (PDF
 * names: None, OpenArrow, ...), whether its contents show as a caption, its border's dashes.
 */
public class LINE_Annot extends DM_Annot {
    protected ArrayList<PointF> mEndingPoints = new ArrayList<PointF>();
    protected ArrayList<String> mEndingStyles = new ArrayList<String>();
    protected boolean mCaption;
    protected ArrayList<Float> mDashes = new ArrayList<Float>();

    public LINE_Annot(DM_Page page, String type) {
        super(page, type);
        mEndingPoints.add(new PointF());
        mEndingPoints.add(new PointF());
        mEndingStyles.add("None");
        mEndingStyles.add("None");
    }

    public ArrayList<PointF> getEndingPoints() {
        return mEndingPoints;
    }

    public ArrayList<String> getEndingStyles() {
        return mEndingStyles;
    }

    public boolean isCaption() {
        return mCaption;
    }

    @Override
    public ArrayList<Float> getDashes() {
        return mDashes;
    }
}
