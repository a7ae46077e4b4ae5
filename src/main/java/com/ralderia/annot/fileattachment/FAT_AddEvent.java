package com.ralderia.annot.fileattachment;

import com.ralderia.doc.model.AbstractAnnotHandler;

/**
 * The event that attaches a file (its undo item's): to a page when the item has a box, to the
 * document when it has none.
 */
public class FAT_AddEvent extends AbstractAnnotHandler.AnnotEvent {
    public FAT_AddEvent(FAT_AddUndoItem undoItem) {
        super(AbstractAnnotHandler.EVENT_ADD, undoItem);
    }
}
