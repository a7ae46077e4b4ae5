/*
 * Supplies the minimal data for a text-type annotation anchored at a single point on a page,
 * tagged with the text selection module's name. Only the page index, type, point-sized box, flags
 * and module name carry values. Every other property reports null, zero or an empty string.
 */
package com.ralderia.module.textselect;

import android.graphics.PointF;

import com.ralderia.annot.text.AnnotationData;
import com.ralderia.doc.model.DM_RectF;

import java.util.ArrayList;

class TextAnnotation implements AnnotationData {

    private PointF point = new PointF();
    private int pageIndex;

    public TextAnnotation(PointF point, int pageIndex) {
        // The coordinates are copied into this object's own PointF, so later changes to the
        // caller's PointF do not move the annotation.
        this.point.set(point.x, point.y);
        this.pageIndex = pageIndex;
    }

    @Override
    public long suppliedProperties() {
        return 0;
    }

    @Override
    public int getPageIndex() {
        return pageIndex;
    }

    @Override
    public String getType() {
        return "Text";
    }

    @Override
    public String getNM() {
        return null;
    }

    @Override
    public DM_RectF getBBox() {
        // All four coordinates come from the point, giving a zero-size box, e.g. point (10, 20)
        // gives DM_RectF(10, 20, 10, 20).
        return new DM_RectF(point.x, point.y, point.x, point.y);
    }

    @Override
    public int getColor() {
        return 0;
    }

    @Override
    public int getOpacity() {
        return 0;
    }

    @Override
    public float getLineWidth() {
        return 0;
    }

    @Override
    public int getFlags() {
        return 4;
    }

    @Override
    public String getSubject() {
        return null;
    }

    @Override
    public String getAuthor() {
        return null;
    }

    @Override
    public String getCreationDate() {
        return null;
    }

    @Override
    public String getModifiedDate() {
        return null;
    }

    @Override
    public String getContents() {
        return null;
    }

    @Override
    public String getIntent() {
        return null;
    }

    @Override
    public String getBorderStyle() {
        return null;
    }

    @Override
    public ArrayList<Float> getDashes() {
        return null;
    }

    @Override
    public String getReplyTo() {
        return null;
    }

    @Override
    public String getReplyType() {
        return null;
    }

    @Override
    public String getExtraInfo() {
        // Returns an empty string, unlike the other text getters here, which return null.
        return "";
    }

    @Override
    public String getModuleName() {
        return "TextSelectModule";
    }

    @Override
    public String getCuserId()
    {
        return null;
    }

    @Override
    public String getServerTime() {
        return null;
    }
}
