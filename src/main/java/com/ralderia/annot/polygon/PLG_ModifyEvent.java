package com.ralderia.annot.polygon;

import com.ralderia.doc.model.AbstractAnnotHandler;
import com.ralderia.doc.model.DM_UndoItem;

/** The event of a polygon or polyline modify, for the engine. */
public class PLG_ModifyEvent extends PLG_Event {
    public PLG_ModifyEvent(DM_UndoItem undoItem) {
        super(AbstractAnnotHandler.EVENT_MODIFY, undoItem);
    }
}
