/*
 * Contract for the document view: it holds the open document and its ViewState, takes document,
 * draw, action, scroll and touch listeners, tests and maps points and rects between pages and the
 * view, and scrolls or zooms. Many default methods are alternate names that reduce to a smaller
 * core set, and coordinate conversion goes through the PageView that getPage returns. ViewFactory
 * is how callers get an instance, backed by DocViewImpl.
 */
package com.ralderia.doc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.task.ThumbnailListView;
import com.ralderia.read.ReaderManager;

public interface DocView {

    /**
     * Plain snapshot of the view's position and display settings. Every field is public and
     * mutable, so a caller that must keep one unchanged takes a copy with the copy constructor.
     */
    class ViewState {
        public boolean smoothScroll;
        public float scale;
        public int mirrorMode;
        public int pageIndex;
        public float densityScale;
        public float marginTop;
        public int viewFlags;
        public int scrollX = 0;
        public int scrollY = 0;
        public int fitMode = 2;
        public int rotation = 0;
        public int pageLayout = 0;
        public float zoom = 1.0f;
        public int offsetX = 0;
        public int offsetY = 0;
        /**
         * How pages are laid out: 1 pages, 3 reflowed (fitMode 3). In reflow, cropEnabled shows the
         * engine's reflowed pages, otherwise their plain text, at the text scale reflowOptions.
         */
        public int pageMode = 1;
        public boolean cropEnabled = false;
        public float reflowOptions = 1.0f;

        public ViewState() {
            this.smoothScroll = true;
            this.scale = 1.0f;
            this.mirrorMode = 0;
            this.pageIndex = 0;
            // densityScale starts at 0, and getOffset divides by it whenever mirrorMode is
            // nonzero; see getOffset for the result in that case.
            this.densityScale = 0.0f;
            this.marginTop = 0.0f;
            this.viewFlags = 0;
        }

        /**
         * Copies all eighteen fields from viewState, each of them a primitive, so the copy shares
         * nothing with the source. The default assignments above are all overwritten, and a null
         * argument throws NullPointerException.
         */
        public ViewState(ViewState viewState) {
            this.smoothScroll = true;
            this.scale = 1.0f;
            this.mirrorMode = 0;
            this.pageIndex = 0;
            this.densityScale = 0.0f;
            this.marginTop = 0.0f;
            this.viewFlags = 0;
            this.scrollX = viewState.scrollX;
            this.scrollY = viewState.scrollY;
            this.fitMode = viewState.fitMode;
            this.rotation = viewState.rotation;
            this.pageLayout = viewState.pageLayout;
            this.zoom = viewState.zoom;
            this.offsetX = viewState.offsetX;
            this.offsetY = viewState.offsetY;
            this.smoothScroll = viewState.smoothScroll;
            this.scale = viewState.scale;
            this.mirrorMode = viewState.mirrorMode;
            this.pageIndex = viewState.pageIndex;
            this.densityScale = viewState.densityScale;
            this.marginTop = viewState.marginTop;
            this.viewFlags = viewState.viewFlags;
            this.pageMode = viewState.pageMode;
            this.cropEnabled = viewState.cropEnabled;
            this.reflowOptions = viewState.reflowOptions;
        }

        /**
         * With mirrorMode 0 the raw offset is returned. Otherwise the offset is divided by zoom
         * and by f = mirrorMode / densityScale, x is negated, marginTop is added to y, and both
         * are truncated toward zero. Example: mirrorMode 2 and densityScale 4 give f 0.5; then
         * offsetX 100, offsetY 50, zoom 2 and marginTop 10 give (-100, 60). With densityScale
         * still 0 and a nonzero zoom, f is infinite and the result is (0, marginTop truncated).
         */
        public Point getOffset() {
            Point point;
            if (this.mirrorMode != 0) {
                float f = this.mirrorMode / this.densityScale;
                point = new Point((int) ((-this.offsetX) / this.zoom / f), (int) ((this.offsetY / this.zoom / f) + this.marginTop));
            } else {
                point = new Point(this.offsetX, this.offsetY);
            }
            return point;
        }
    }

    interface DocumentListener {
        void onDocumentOpened(DM_Document dm_Document);

        void onDocumentClosed(DM_Document dm_Document);
    }

    /**
     * Adds no methods; registerDocumentLoadListener just hands it to addDocumentListener, so it
     * gets the same open and close calls as any DocumentListener.
     */
    interface DocumentLoadListener extends DocumentListener {
    }

    interface ScrollListener {
        void onPageChanged(int newPage);

        void onPageSelected(int selectedPage);

        void onPageScrolled(int firstPage, int lastPage);
    }

    interface TouchListener {
        boolean onSingleTap(MotionEvent motionEvent);

        void onTouch(MotionEvent motionEvent);

        boolean onScroll(MotionEvent motionEvent);
    }

    interface ActionListener {
        void onAction();
    }

    interface DrawListener {
        void onDrawView(DocView docView, Canvas canvas);

        void onDrawPage(PageView pageView, Canvas canvas);
    }

    void addDocumentListener(DocumentListener documentListener);

    void addDrawListener(DrawListener drawListener);

    void addActionListener(ActionListener actionListener);

    void addScrollListener(ScrollListener scrollListener);

    void addTouchListener(TouchListener touchListener);

    void clearCache();

    DM_Document getDocument();

    ViewGroup getContainer();

    int getPageCount();

    PageView getPage(int page);

    ViewState getViewState();

    boolean isPointVisible(int page, PointF point);

    boolean isRectVisible(int page, RectF rect);

    boolean isPointNearPage(int page, PointF point);

    boolean isRectNearPage(int page, RectF rect);

    boolean isPointInside(int page, PointF point);

    boolean isPointInPage(int page, PointF point);

    boolean isRectInside(int page, RectF rect);

    boolean isRectInPage(int page, RectF rect);

    void invalidate(Rect rect);

    boolean isAnimating();

    boolean isRendering();

    boolean isReady();

    void recalculateLayout();

    void refreshView();

    void release();

    void removeDocumentListener(DocumentListener documentListener);

    void removeDrawListener(DrawListener drawListener);

    void removeActionListener(ActionListener actionListener);

    void removeScrollListener(ScrollListener scrollListener);

    void removeTouchListener(TouchListener touchListener);

    void scrollToPage(int page, float scrollX, float scrollY, boolean animated);

    void scrollToPointAnimated(int page, float scrollX, float scrollY, boolean animated);

    void setAnimating(boolean animating);

    void setDocument(DM_Document document, ViewState viewState);

    void setPageVisible(int page, boolean visible);

    void setZoomLocked(boolean locked);

    boolean isTouchEnabled();

    void setTouchEnabled(boolean enabled);

    void setScrollEnabled(boolean enabled);

    void setLocked(boolean locked);

    void setCurrentPage(int page);

    void setRendering(boolean rendering);

    void zoomToRect(RectF rectF);

    void resetZoom();

    ThumbnailListView getRenderer();

    /** The page layout of the current document, or null without one. */
    com.ralderia.doc.task.PageLayout getPageLayout();

    /** The document page shown at the top of the view. */
    int getCurrentPageIndex();

    void gotoNextPage(boolean animated);

    void gotoPrevPage(boolean animated);

    /** Maps a rect from PDF page space into the page view of that page. */
    boolean toViewRect(int page, RectF rect);

    /**
     * getDoc, getPageView and the register and unregister defaults below forward to one core
     * method with their arguments unchanged.
     */
    default DM_Document getDoc() {
        return getDocument();
    }

    default PageView getPageView(int page) {
        return getPage(page);
    }

    default void registerDrawListener(DrawListener drawListener) {
        addDrawListener(drawListener);
    }

    default void unregisterDrawListener(DrawListener drawListener) {
        removeDrawListener(drawListener);
    }

    default void registerDocumentLoadListener(DocumentLoadListener listener) {
        addDocumentListener(listener);
    }

    default void unregisterDocumentLoadListener(DocumentLoadListener listener) {
        removeDocumentListener(listener);
    }

    // ---- the names the annotation tools use (area annot) ----

    /** PDF page space to the page view of that page. */
    default boolean convertPdfRectToPageViewRect(int page, RectF rect) {
        // Returns false without touching rect when the page has no page view; otherwise the result
        // and the change to rect are whatever that PageView's toPage gives.
        PageView view = getPage(page);
        return view != null && view.toPage(rect);
    }

    default boolean convertRect(int page, RectF rect) {
        return convertPdfRectToPageViewRect(page, rect);
    }

    /**
     * Same rule for a point: false when getPage returns null, else PageView.toPage decides.
     */
    default boolean toPageViewPoint(int page, PointF point) {
        PageView view = getPage(page);
        return view != null && view.toPage(point);
    }

    /** The page view of that page to this view. */
    default boolean convertPageViewRectToDocViewRect(int page, RectF rect) {
        // Uses the page view's offsetRect rather than toPage, and returns false when the page has
        // no page view.
        PageView view = getPage(page);
        return view != null && view.offsetRect(rect);
    }

    default boolean toDisplayRect(int page, RectF rect) {
        return convertPageViewRectToDocViewRect(page, rect);
    }

    default boolean toDocViewPoint(int page, PointF point) {
        // A point is converted as a zero-size rect at that point, so the rect conversion can be
        // reused; its left and top are read back as the result.
        RectF rect = new RectF(point.x, point.y, point.x, point.y);
        if (!convertPageViewRectToDocViewRect(page, rect)) {
            return false;
        }
        // Written only on success, so a failed conversion leaves the caller's point as it was.
        point.set(rect.left, rect.top);
        return true;
    }

    /** Shows the point (x, y) of the page view of that page at the view's top left. */
    default void gotoPagePosition(int page, float x, float y, boolean animated) {
        scrollToPage(page, x, y, animated);
    }

    /** Shows the page from its top, x pixels into it. */
    default void gotoPage(int mode, int page, int x, boolean animated) {
        scrollToPage(page, x, 0, animated);
    }

    /** Room kept free at the bottom of the view (for the soft keyboard). */
    default void setBottomOffset(int offset) {
        // Replaces the container's whole padding, so any left, top or right padding set elsewhere
        // goes back to 0; an offset of 0 removes the bottom room.
        getContainer().setPadding(0, 0, 0, offset);
    }

    class ViewFactory {
        public static DocView create(ReaderManager view, Context context) {
            // Each call builds a new DocViewImpl for the given ReaderManager and context; nothing
            // is cached.
            return new com.ralderia.doc.task.DocViewImpl(view, context);
        }
    }

    /**
     * A third name for the page-view-to-view conversion, alongside toDisplayRect.
     */
    default boolean pageViewToDisplay(int page, RectF rect) {
        return convertPageViewRectToDocViewRect(page, rect);
    }
}
