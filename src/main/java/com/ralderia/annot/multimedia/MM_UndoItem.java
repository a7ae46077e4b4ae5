/*
 * Multimedia undo record that adds path, file name and cover path strings, each empty by default.
 */
package com.ralderia.annot.multimedia;

import com.ralderia.doc.model.DM_UndoItem;

public abstract class MM_UndoItem extends DM_UndoItem {
    public String mPath = "";
    public String mFileName = "";
    public String mCoverPath = "";
}
