package com.ralderia.annot.polygon;

import com.ralderia.doc.model.AbstractAnnotHandler;
import com.ralderia.doc.model.DM_UndoItem;

/** The event of a polygon or polyline delete, for the engine. */
public class PLG_DeleteEvent extends PLG_Event {
    public PLG_DeleteEvent(DM_UndoItem undoItem) {
        super(AbstractAnnotHandler.EVENT_DELETE, undoItem);
    }
}
