package com.ralderia.doc.model;

/**
 * A point in PDF page space, mapped in place by the page views.
 */
public class DM_PointF {
    public float x;
    public float y;

    public DM_PointF() {
    }

    public DM_PointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
