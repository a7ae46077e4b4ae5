package com.ralderia.annot.polygon;

import com.ralderia.doc.model.AbstractAnnotHandler;

/** The undo item of a polygon or polyline modify. */
public class PLG_ModifyUndoItem extends PLG_UndoItem {
    public PLG_ModifyUndoItem() {
        super(AbstractAnnotHandler.EVENT_MODIFY);
    }
}
