package com.ralderia.doc.model;

/**
 * Base of the annotation handlers' undo items. The user ids are those of the connected-review
 * user who made the change (mCUserId) and of the state the undo restores (mOldCUserId).
 */
public abstract class DM_UndoItem implements IDM_UndoItem {
    public String mCUserId;
    public String mOldCUserId;
}
