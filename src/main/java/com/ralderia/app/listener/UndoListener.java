/*
 * Callbacks for a document's undo stack; AppEventDispatcher calls each one on every registered
 * listener in order. Begin and end carry only the document, while the other callbacks also carry
 * the affected undo item.
 */
package com.ralderia.app.listener;

import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.IDM_UndoItem;

public interface UndoListener {
    void onUndoBegin(DM_Document doc);

    void onUndoPush(DM_Document doc, IDM_UndoItem item);

    void onUndoEnd(DM_Document doc);

    void onUndoPop(DM_Document doc, IDM_UndoItem item);

    void onUndoCommit(DM_Document doc, IDM_UndoItem item);

    void onRedoPush(DM_Document doc, IDM_UndoItem item);

    void onUndoClear(DM_Document doc, IDM_UndoItem item);

    void onUndoRestore(DM_Document doc, IDM_UndoItem item);
}
