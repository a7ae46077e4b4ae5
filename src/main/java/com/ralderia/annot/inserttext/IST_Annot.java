package com.ralderia.annot.inserttext;

import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;

/** A caret (Caret annotation): its rect differences (RD), the insets of the caret in its box. */
public class IST_Annot extends DM_Annot {
    protected DM_RectF mRdRect = new DM_RectF();

    public IST_Annot(DM_Page page, String type) {
        super(page, type);
    }

    public DM_RectF getRDRect() {
        return mRdRect;
    }
}
