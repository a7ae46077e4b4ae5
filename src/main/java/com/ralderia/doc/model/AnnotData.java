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

    /** Bits of the properties the data gives (0: the handler's own defaults count). */
    default long suppliedProperties() {
        return 0;
    }

    /** The colour as the engine keeps it, 0x00BBGGRR. */
    default int getColor() {
        return 0;
    }

    /** 0 (transparent) to 255 (opaque). */
    default int getOpacity() {
        return 255;
    }

    default float getLineWidth() {
        return 0;
    }

    default String getSubject() {
        return null;
    }

    /** The PDF border style name: S solid, D dashed, C cloudy. */
    default String getBorderStyle() {
        return null;
    }

    default java.util.ArrayList<Float> getDashes() {
        return null;
    }

    /** When a review server last saw the annotation. */
    default String getServerTime() {
        return null;
    }

    /** The page the data is for, -1 when it does not say. */
    default int getPageIndex() {
        return -1;
    }
}
