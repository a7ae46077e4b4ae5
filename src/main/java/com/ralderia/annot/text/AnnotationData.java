package com.ralderia.annot.text;

import com.ralderia.doc.model.AnnotData;

/** Annotation data that names the module it came from, with any extra text that module keeps. */
public interface AnnotationData extends AnnotData {
    String getExtraInfo();

    String getModuleName();
}
