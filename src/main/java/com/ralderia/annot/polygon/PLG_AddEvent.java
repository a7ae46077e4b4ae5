package com.ralderia.annot.polygon;

import com.ralderia.doc.model.AbstractAnnotHandler;
import com.ralderia.doc.model.DM_UndoItem;

/** The event of a polygon or polyline add, for the engine. */
public class PLG_AddEvent extends PLG_Event {
    public PLG_AddEvent(DM_UndoItem undoItem) {
        super(AbstractAnnotHandler.EVENT_ADD, undoItem);
    }
}
