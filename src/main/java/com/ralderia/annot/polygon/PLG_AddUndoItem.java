package com.ralderia.annot.polygon;

import com.ralderia.doc.model.AbstractAnnotHandler;

/** The undo item of a polygon or polyline add. */
public class PLG_AddUndoItem extends PLG_UndoItem {
    public PLG_AddUndoItem() {
        super(AbstractAnnotHandler.EVENT_ADD);
    }
}
