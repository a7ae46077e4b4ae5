package com.ralderia.doc.model;

/** Annotation data that gives all of its properties (review sync's adapters over their XFDF values). */
public interface DM_AnnotData extends AnnotData {
}
