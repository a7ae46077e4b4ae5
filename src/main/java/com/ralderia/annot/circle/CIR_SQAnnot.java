package com.ralderia.annot.circle;

import com.ralderia.doc.model.DM_Page;

/** A square (Square annotation): the same values as a circle's. */
public class CIR_SQAnnot extends CIR_CIRAnnot {
    public CIR_SQAnnot(DM_Page page, String type) {
        super(page, type);
    }
}
