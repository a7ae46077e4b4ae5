package com.ralderia.doc.model;

/**
 * The properties of one annotation, as a handler is asked to add or change it (DM_Page.addAnnot,
 * modifyAnnot). Dates are PDF date strings; getFlags uses the PDF annotation flags (bit 2 =
 * hidden); getBBox is in PDF page space. DM_Annot, the loaded annotation, is itself an AnnotData.
 */
public interface AnnotData {
    String getType();

    String getNM();

    String getAuthor();

    int getFlags();

    DM_RectF getBBox();

    String getContents();

    String getModifiedDate();

    String getCreationDate();

    String getReplyTo();

    String getReplyType();

    String getIntent();

    String getCuserId();
}
