package com.ralderia.annot.polygon;

import com.ralderia.doc.model.AbstractAnnotHandler;

/** The undo item of a polygon or polyline delete. */
public class PLG_DeleteUndoItem extends PLG_UndoItem {
    public PLG_DeleteUndoItem() {
        super(AbstractAnnotHandler.EVENT_DELETE);
    }
}
