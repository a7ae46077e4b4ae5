package com.ralderia.annot.inserttext;

import com.ralderia.doc.model.DM_AnnotData;

/** A caret's data: the module it came from. */
public interface InsertTextAnnotData extends DM_AnnotData {
    String getModuleName();
}
