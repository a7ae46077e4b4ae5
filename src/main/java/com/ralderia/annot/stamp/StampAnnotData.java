package com.ralderia.annot.stamp;

import com.ralderia.doc.model.DM_AnnotData;

/** A stamp's data: its appearance stream. */
public interface StampAnnotData extends DM_AnnotData {
    String getStampStream();
}
