package com.ralderia.doc.model;

/**
 * One step of a document's undo stack. The document calls undo() to take the step back and redo()
 * to apply it again; each returns false when the step could not be done.
 */
public interface IDM_UndoItem {
    boolean undo();

    boolean redo();
}
