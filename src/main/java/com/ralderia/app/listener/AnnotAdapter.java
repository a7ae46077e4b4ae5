/*
 * Empty AnnotListener implementation; subclasses override only the add, remove, modify or replace
 * callbacks they need and subscribe through AppEventDispatcher.addAnnotListener, which calls them
 * in registration order.
 */
package com.ralderia.app.listener;

import com.ralderia.app.common.AppParams;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Page;

public class AnnotAdapter implements AnnotListener {
    @Override
    public void onAnnotAdded(DM_Page page, DM_Annot annot, AppParams params) {
    }

    @Override
    public void onAnnotRemoved(DM_Page page, DM_Annot annot, AppParams params) {
    }

    @Override
    public void onAnnotModified(DM_Page page, DM_Annot annot, AppParams params) {
    }

    @Override
    public void onAnnotReplaced(DM_Annot oldAnnot, DM_Annot newAnnot) {
    }
}
