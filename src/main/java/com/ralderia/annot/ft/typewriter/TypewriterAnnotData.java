package com.ralderia.annot.ft.typewriter;

import com.ralderia.doc.model.DM_AnnotData;

/** A typewriter text's data: its font. */
public interface TypewriterAnnotData extends DM_AnnotData {
    String getFontName();

    float getFontSize();
}
