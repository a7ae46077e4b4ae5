package com.ralderia.app.listener;

import com.ralderia.app.common.AppParams;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Page;

/** Annotation events of the open documents. */
public interface AnnotListener {
    void onAnnotAdded(DM_Page page, DM_Annot annot, AppParams params);

    void onAnnotRemoved(DM_Page page, DM_Annot annot, AppParams params);

    void onAnnotModified(DM_Page page, DM_Annot annot, AppParams params);

    /** The current annotation changed from the first to the second. */
    void onAnnotReplaced(DM_Annot oldAnnot, DM_Annot newAnnot);
}
