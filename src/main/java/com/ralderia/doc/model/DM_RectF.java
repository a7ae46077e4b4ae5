package com.ralderia.doc.model;

import android.graphics.RectF;

/**
 * A rectangle in PDF page space, as the engine and the annotation handlers fill it. PDF space
 * grows upwards, so top is usually greater than bottom; intercts accepts either order.
 */
public class DM_RectF {
    public float left;
    public float top;
    public float right;
    public float bottom;

    public DM_RectF() {
    }

    public DM_RectF(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public DM_RectF(DM_RectF rect) {
        this(rect.left, rect.top, rect.right, rect.bottom);
    }

    public DM_RectF(RectF rect) {
        this(rect.left, rect.top, rect.right, rect.bottom);
    }

    public float width() {
        return right - left;
    }

    public float height() {
        return bottom - top;
    }

    public void offset(float dx, float dy) {
        left += dx;
        right += dx;
        top += dy;
        bottom += dy;
    }

    /** Moves the rectangle so that its left and top are (x, y), keeping its size. */
    public void offsetTo(float x, float y) {
        offset(x - left, y - top);
    }

    public void set(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /** True when the point is inside, whichever way the edges are ordered. */
    public boolean contains(float x, float y) {
        return x >= Math.min(left, right) && x <= Math.max(left, right)
                && y >= Math.min(top, bottom) && y <= Math.max(top, bottom);
    }

    /**
     * True when the two rectangles overlap or touch.
     */
    public boolean intercts(DM_RectF rect) {
        return Math.min(left, right) <= Math.max(rect.left, rect.right)
                && Math.min(rect.left, rect.right) <= Math.max(left, right)
                && Math.min(top, bottom) <= Math.max(rect.top, rect.bottom)
                && Math.min(rect.top, rect.bottom) <= Math.max(top, bottom);
    }

    /**
     * The same four values, unchanged, as an android RectF.
     */
    public RectF toRectF() {
        return new RectF(left, top, right, bottom);
    }
}
