package com.ralderia.annot.stamp;

import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Page;

/** A stamp (Stamp annotation): its appearance as the review exchanges it ("" when not known). */
public class STP_Annot extends DM_Annot {
    protected String mStampStream = "";

    public STP_Annot(DM_Page page, String type) {
        super(page, type);
    }

    public String getStampStream() {
        return mStampStream;
    }
}
