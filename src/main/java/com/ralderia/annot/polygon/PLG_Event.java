package com.ralderia.annot.polygon;

import com.ralderia.doc.model.AbstractAnnotHandler;
import com.ralderia.doc.model.DM_UndoItem;

/** The event of a polygon or polyline change (AbstractAnnotHandler.EVENT_*), with its undo item. */
public class PLG_Event extends AbstractAnnotHandler.AnnotEvent {
    public PLG_Event(int kind, DM_UndoItem undoItem) {
        super(kind, undoItem);
    }
}
