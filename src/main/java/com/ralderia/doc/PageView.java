package com.ralderia.doc;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_PointF;

/**
 * The view of one page. Its matrix maps PDF page space to the view: toPage maps that way,
 * toDevice maps a view point or rect back to PDF page space.
 */
public interface PageView {
    int getWidth();

    int getHeight();

    Matrix getMatrix();

    boolean hasVisibleArea();

    /**
     * The loaded page, or null while it is not loaded.
     */
    DM_Page getPage();

    int getIndex();

    boolean toPage(DM_PointF point);

    boolean toPage(PointF point);

    boolean toPage(RectF rect);

    float scaleRect(float size);

    boolean offsetRect(RectF rect);

    boolean toDevice(DM_PointF point);

    boolean toDevice(PointF point);

    boolean toDevice(RectF rect);

    void invalidateRect(Rect rect);

    void invalidateRectF(RectF rect);

    void refresh(Rect rect, boolean fast, boolean flush, DM_Event.EventCallback callback);

    void refresh(RectF rect, boolean fast, boolean flush, DM_Event.EventCallback callback);

    /**
     * Touches on a page go to its loaded page first, which hands them to the handlers of the
     * annotations under the touch. Null while the page is not loaded.
     */
    default DM_Page getPageTool() {
        return getPage();
    }

    default boolean convertPageViewPtToPdfPt(PointF point) {
        return toDevice(point);
    }

    default float scaleWidth(float width) {
        return scaleRect(width);
    }

    // ---- the names the annotation tools use (area annot): PDF page space <-> this page view ----

    default int getPageIndex() {
        return getIndex();
    }

    default DM_Page getDMPage() {
        return getPage();
    }

    default int getPageViewWidth() {
        return getWidth();
    }

    default int getPageHeight() {
        return getHeight();
    }

    default int getPageViewHeight() {
        return getHeight();
    }

    default boolean toPdfPoint(PointF point) {
        return toDevice(point);
    }

    default boolean toPdfRect(RectF rect) {
        return toDevice(rect);
    }

    default boolean convertPageViewRectToPdfRect(RectF rect) {
        return toDevice(rect);
    }

    default boolean toViewPoint(PointF point) {
        return toPage(point);
    }

    default boolean convertPdfPtToPageViewPt(PointF point) {
        return toPage(point);
    }

    default boolean toViewRect(RectF rect) {
        return toPage(rect);
    }

    default boolean toPageViewRect(RectF rect) {
        return toPage(rect);
    }

    default boolean convertPdfRectToPageViewRect(RectF rect) {
        return toPage(rect);
    }

    default float toViewSize(float size) {
        return scaleRect(size);
    }

    /** From this page view to the document view that shows it. */
    default boolean convertPageViewRectToDisplayViewRect(RectF rect) {
        return offsetRect(rect);
    }

    /** The page is drawn again in the rect (of this page view). */
    default void refresh(RectF rect) {
        refresh(rect, true, false, null);
    }

    /** The page is drawn again in the rect (of this page view; null: all of it). */
    default void refresh(Rect rect) {
        refresh(rect, true, false, null);
    }

    /** The document of the page shown. */
    default com.ralderia.doc.model.DM_Document getDocument() {
        return getPage().getDocument();
    }

    /** From PDF page space to this page view. */
    default boolean toDisplayRect(RectF rect) {
        return toPage(rect);
    }

    default void invalidate(Rect rect) {
        invalidateRect(rect);
    }

    default void invalidate(RectF rect) {
        invalidateRectF(rect);
    }

    default void invalidateRegion(Rect rect) {
        invalidateRect(rect);
    }

    default boolean pdfToPageView(RectF rect) {
        return toPage(rect);
    }

    default boolean pageViewToPdf(PointF point) {
        return toDevice(point);
    }

    default boolean pageViewToDisplay(RectF rect) {
        return offsetRect(rect);
    }
}
