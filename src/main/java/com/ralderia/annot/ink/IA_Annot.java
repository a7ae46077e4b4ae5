package com.ralderia.annot.ink;

import android.graphics.PointF;

import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Page;

import java.util.ArrayList;

/**
 * An ink annotation: its strokes in PDF page space (ink type 0), or a PSI path with a flag per
 * point (ink type 1: 6 move, 2 line, 4 Bezier point, 1 close).
 */
public class IA_Annot extends DM_Annot {
    protected int mInkType;
    protected ArrayList<ArrayList<PointF>> mInkList = new ArrayList<ArrayList<PointF>>();
    protected ArrayList<PointF> mPsiPath = new ArrayList<PointF>();
    protected ArrayList<Integer> mPsiPathFlags = new ArrayList<Integer>();

    public IA_Annot(DM_Page page, String type) {
        super(page, type);
    }

    public int getInkType() {
        return mInkType;
    }

    public ArrayList<ArrayList<PointF>> getInkList() {
        return mInkList;
    }

    public void setInkList(ArrayList<ArrayList<PointF>> inkList) {
        mInkList = inkList;
    }

    public ArrayList<PointF> getPsiPath() {
        return mPsiPath;
    }

    public ArrayList<Integer> getPsiPathFlags() {
        return mPsiPathFlags;
    }

    @Override
    public DM_Annot clone() {
        IA_Annot copy = (IA_Annot) super.clone();
        copy.mInkList = InkUtils.copyInkList(mInkList);
        copy.mPsiPath = InkUtils.copyPoints(mPsiPath);
        copy.mPsiPathFlags = new ArrayList<Integer>(mPsiPathFlags);
        return copy;
    }
}
