package com.ralderia.annot.tm.underline;

import android.graphics.PointF;

import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Page;

import java.util.ArrayList;

/** A text markup (Underline annotation): the quad points of the text it covers, four a line (PDF page space). */
public class UNL_Annot extends DM_Annot {
    protected ArrayList<PointF> mCoords = new ArrayList<PointF>();

    public UNL_Annot(DM_Page page, String type) {
        super(page, type);
    }

    public ArrayList<PointF> getCoords() {
        return mCoords;
    }
}
