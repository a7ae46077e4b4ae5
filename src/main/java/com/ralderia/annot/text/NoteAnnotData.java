package com.ralderia.annot.text;

import com.ralderia.doc.model.DM_AnnotData;

/** A note's data: its icon's name and the module it came from. */
public interface NoteAnnotData extends DM_AnnotData {
    String getIconName();

    String getModuleName();
}
