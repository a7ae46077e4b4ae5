package com.ralderia.doc.model;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ralderia.app.AppContext;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.OnResultListener;
import com.ralderia.app.util.ActionLogger;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.AnnotHandler;
import com.ralderia.doc.DocView;
import com.ralderia.doc.PageView;
import com.ralderia.read.ReaderManager;
import com.ralderia.view.menu.AnnotMenuActions;
import com.ralderia.view.propertybar.PropertyBar;

import java.util.ArrayList;

/**
 * Base of the handlers of one annotation type, in the handlers' own terms (select, add, update,
 * remove, touch, draw), which it maps onto the reader's AnnotHandler. What it does itself: a tap
 * selects or deselects an annotation, the selected one gets a frame and a menu (comment, reply,
 * delete) and can be dragged to another place; add, update and remove send an event of their
 * kind (EVENT_*) with an undo item to the engine under the handler's type, then change the page's
 * annotations, mark the document modified, record the undo item and redraw.
 * <p>
 * The engine reads the new values from the undo item (its AnnotData values) and these slots of
 * its mDatas: KEY_QUADS the text lines a text markup covers (ArrayList of RectF, PDF page space),
 * KEY_ICON a note's icon (1-7) or a stamp's name (String). When it removes an annotation it
 * keeps it in KEY_ENGINE_COPY, and an add whose undo item holds that slot puts back that very
 * annotation.
 */
public abstract class AbstractAnnotHandler implements AnnotHandler {
    public static final int EVENT_ADD = 1;
    public static final int EVENT_MODIFY = 2;
    public static final int EVENT_DELETE = 3;

    public static final int KEY_QUADS = 20;
    public static final int KEY_ICON = 21;
    public static final int KEY_ENGINE_COPY = 90;

    /** Menu items of a selected annotation. */
    protected static final int MENU_DELETE = 2;
    protected static final int MENU_COMMENT = 3;
    protected static final int MENU_REPLY = 4;
    protected static final int MENU_STYLE = 5;

    private final String type;
    /** The selected annotation's style: Android colour, opacity in percent, line width. */
    protected int color;
    protected int opacity;
    protected float lineWidth;
    protected DM_Annot backupAnnot;
    protected DM_Annot selectedAnnot;
    protected DocView docView;
    protected ReaderManager readerManager;
    protected boolean isTouching;
    protected PointF downPoint = new PointF();
    protected PointF lastPoint = new PointF();
    protected boolean isModified;
    protected Paint paint = new Paint();
    protected PropertyBar annotMenu;
    protected PropertyBar propertyBar;
    /** Where the property bar sends the style changes of the selected annotation (its module); none: no style item. */
    protected PropertyBar.PropertyChangeListener styleListener;
    private final Paint framePaint = new Paint();
    /** The listener and the place (document view) of the menu last shown. */
    protected PropertyBar.PropertyBarListener menuListener;
    protected RectF annotMenuRect;

    public AbstractAnnotHandler(String type) {
        this.type = type;
        readerManager = AppContext.getInstance().getReaderManager();
        docView = readerManager.getDocView();
        annotMenu = readerManager.getMainFrame().getPropertyBar();
        propertyBar = annotMenu;
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        framePaint.setAntiAlias(true);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setPathEffect(ActionLogger.getSelectionPathEffect());
        framePaint.setStrokeWidth(ActionLogger.getSelectionStrokeWidth());
    }

    /** The annotation type handled, which is also the name events are sent to the engine under. */
    public String getType() {
        return type;
    }

    /** The tool that creates this handler's annotations, if any. */
    protected ToolHandler getToolHandler() {
        return null;
    }

    protected long getAnnotTypeId() {
        return 0;
    }

    // ---------------------------------------------------------------- selection

    public void onAnnotSelected(DM_Annot annot, boolean notify) {
        color = PdfUtil.swapRedBlue(annot.getColor() | 0xFF000000);
        opacity = PdfUtil.alphaToPercent(annot.getOpacity());
        lineWidth = annot.getLineWidth();
        if (annot == docView.getDocument().getCurrentAnnot()) {
            backupAnnot = annot.clone();
            selectedAnnot = annot;
        }
        invalidateFrame(annot);
        showAnnotMenu();
    }

    public void onAnnotDeselected(DM_Annot annot, boolean notify) {
        if (!annot.getPage().isExpiried()) {
            invalidateFrame(annot);
        }
        clearSelection();
        dismissAnnotMenu();
        afterDeselect();
    }

    protected void afterDeselect() {
    }

    protected void clearSelection() {
        backupAnnot = null;
        selectedAnnot = null;
        isModified = false;
        isTouching = false;
    }

    private void invalidateFrame(DM_Annot annot) {
        PageView pageView = docView.getPageView(annot.getPage().getPageIndex());
        if (pageView != null) {
            RectF rect = getAnnotBBoxInView(pageView, annot);
            int offset = ActionLogger.getSelectionOffset() + 5;
            rect.inset(-offset, -offset);
            pageView.invalidate(PdfUtil.rectFToRect(rect));
        }
    }

    /** The menu of the selected annotation: comment, reply and (when annotations may be added) delete. */
    protected void showAnnotMenu() {
        final DM_Annot current = docView.getDocument().getCurrentAnnot();
        if (current == null || current.getAnnotHandler() != this) {
            return;
        }
        ArrayList<Integer> items = new ArrayList<Integer>();
        items.add(MENU_COMMENT);
        if (docView.getDocument().canAddAnnot()) {
            if (styleListener != null) {
                items.add(MENU_STYLE);
            }
            items.add(MENU_REPLY);
            items.add(MENU_DELETE);
        }
        annotMenu.setMenuItems(items);
        annotMenu.setListener(menuListener = new PropertyBar.PropertyBarListener() {
            @Override
            public void onItemClick(int id) {
                annotMenu.dismiss();
                DM_Annot annot = selectedAnnot;
                if (annot == null || annot != docView.getDocument().getCurrentAnnot()) {
                    return;
                }
                if (id == MENU_COMMENT) {
                    AnnotMenuActions.showComment(annot);
                    docView.getDocument().setCurrentAnnot(null, true);
                } else if (id == MENU_REPLY) {
                    AnnotMenuActions.replyAnnot(annot);
                    docView.getDocument().setCurrentAnnot(null, true);
                } else if (id == MENU_DELETE) {
                    removeAnnot(annot, true, false, null, null);
                } else if (id == MENU_STYLE) {
                    showStyle(annot);
                }
            }
        });
        annotMenuRect = getAnnotBBoxInDocView(current);
        annotMenu.show(annotMenuRect);
    }

    /** The properties the style of the selected annotation shows (PropertyBar.PROPERTY_* bits): colour and opacity. */
    protected long getStyleProperties() {
        return PropertyBar.PROPERTY_COLOR | PropertyBar.PROPERTY_OPACITY;
    }

    /** Shows the style of the annotation in the property bar; changes go to the styleListener. */
    protected void showStyle(DM_Annot annot) {
        propertyBar.setProperties(getStyleProperties());
        propertyBar.setPropertyChangeListener(styleListener);
        propertyBar.show(getAnnotBBoxInDocView(annot));
        propertyBar.setProperty(PropertyBar.PROPERTY_COLOR, color);
        propertyBar.setProperty(PropertyBar.PROPERTY_OPACITY, opacity);
    }

    /** The selected annotation when it is one of this handler's, else null. */
    protected DM_Annot getCurrentAnnot() {
        DM_Document document = docView.getDocument();
        DM_Annot annot = document != null ? document.getCurrentAnnot() : null;
        return annot != null && annot.getAnnotHandler() == this ? annot : null;
    }

    /** Gives the selected annotation (of this handler) an Android colour, an opacity in percent or a line width; null: unchanged. */
    protected void modifyCurrent(Integer androidColor, Integer opacityPercent, Float width) {
        DM_Annot annot = getCurrentAnnot();
        if (annot == null) {
            return;
        }
        DM_Annot data = annot.clone();
        if (androidColor != null) {
            data.setColor(PdfUtil.swapRedBlue(androidColor) & 0x00FFFFFF);
        }
        if (opacityPercent != null) {
            data.setOpacity(PdfUtil.percentToAlpha(opacityPercent));
        }
        if (width != null) {
            data.setLineWidth(width);
        }
        data.setModifiedDate(PdfUtil.currentPdfDate());
        updateAnnot(annot, data, true, false, null, null);
    }

    protected void dismissAnnotMenu() {
        annotMenu.setListener(null);
        annotMenu.dismiss();
    }

    // ---------------------------------------------------------------- geometry

    /** Whether the PDF point is on the annotation: in its box, a few points of slack around it. */
    public boolean isHitAnnot(DM_Annot annot, PointF point) {
        DM_RectF box = annot.getBBox();
        if (box == null) {
            return false;
        }
        float slack = 4;
        return point.x >= Math.min(box.left, box.right) - slack && point.x <= Math.max(box.left, box.right) + slack
                && point.y >= Math.min(box.top, box.bottom) - slack && point.y <= Math.max(box.top, box.bottom) + slack;
    }

    protected RectF getAnnotBBoxInView(PageView pageView, DM_Annot annot) {
        RectF rect = annot.getBBox().toRectF();
        pageView.convertPdfRectToPageViewRect(rect);
        return rect;
    }

    private RectF getAnnotBBoxInDocView(DM_Annot annot) {
        RectF rect = annot.getBBox().toRectF();
        int pageIndex = annot.getPage().getPageIndex();
        docView.convertPdfRectToPageViewRect(pageIndex, rect);
        docView.convertPageViewRectToDocViewRect(pageIndex, rect);
        return rect;
    }

    /** The paint of the annotation as it is: its colour, opacity and line width at the page's zoom. */
    public void setPaintProperties(PageView pageView, Paint paint, DM_Annot annot) {
        paint.setColor(PdfUtil.swapRedBlue(annot.getColor() | 0xFF000000));
        paint.setAlpha(annot.getOpacity());
        paint.setStrokeWidth(pageView.toViewSize(Math.max(1, annot.getLineWidth())));
    }

    /** The outline of the annotation in the page view: its box. */
    protected ArrayList<Path> getAnnotPaths(PageView pageView, DM_Annot annot) {
        Path path = new Path();
        path.addRect(getAnnotBBoxInView(pageView, annot), Path.Direction.CW);
        ArrayList<Path> paths = new ArrayList<Path>();
        paths.add(path);
        return paths;
    }

    /** Moves (or scales) the annotation by the matrix of the page view: its box. */
    protected void transformAnnot(PageView pageView, DM_Annot annot, Matrix matrix) {
        RectF rect = getAnnotBBoxInView(pageView, annot);
        matrix.mapRect(rect);
        pageView.convertPageViewRectToPdfRect(rect);
        annot.setBBox(new DM_RectF(rect.left, Math.max(rect.top, rect.bottom), rect.right, Math.min(rect.top, rect.bottom)));
        isModified = true;
    }

    // ---------------------------------------------------------------- touches and drawing

    /**
     * A tap selects the annotation under it, or deselects the selected one when it misses it; a
     * finger put on the selected annotation drags it, and the new place is kept when it lifts.
     */
    public boolean onTouchEvent(PageView pageView, MotionEvent event, int eventType, PointF point, DM_Annot annot) {
        PointF pdfPoint = new PointF(point.x, point.y);
        pageView.convertPageViewPtToPdfPt(pdfPoint);
        boolean onAnnot = pageView.getPageIndex() == annot.getPage().getPageIndex() && isHitAnnot(annot, pdfPoint);
        DM_Document document = docView.getDocument();
        switch (eventType) {
            case MotionEvent.ACTION_DOWN:
                if (annot == document.getCurrentAnnot() && onAnnot && document.canAddAnnot()) {
                    isTouching = true;
                    downPoint.set(point);
                    lastPoint.set(point);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (isTouching) {
                    lastPoint.set(point);
                    annotMenu.dismiss();
                    pageView.invalidate((Rect) null);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!isTouching) {
                    return false;
                }
                isTouching = false;
                if (Math.abs(point.x - downPoint.x) > 2 || Math.abs(point.y - downPoint.y) > 2) {
                    DM_Annot moved = annot.clone();
                    Matrix matrix = new Matrix();
                    matrix.setTranslate(point.x - downPoint.x, point.y - downPoint.y);
                    transformAnnot(pageView, moved, matrix);
                    moved.setModifiedDate(PdfUtil.currentPdfDate());
                    updateAnnot(annot, moved, true, false, null, null);
                } else {
                    showAnnotMenu();
                }
                return true;
            case 100:
            case 101:
                if (annot == document.getCurrentAnnot()) {
                    if (!onAnnot) {
                        document.setCurrentAnnot(null, true);
                    }
                } else if (onAnnot) {
                    document.setCurrentAnnot(annot, true);
                }
                return true;
            default:
                return false;
        }
    }

    public boolean onDocViewTouchEvent(DocView docView, MotionEvent event, int eventType, PointF point) {
        return false;
    }

    /** The frame of the selected annotation (where it is being dragged to, while it is). */
    public void onDraw(PageView pageView, Canvas canvas, DM_Annot annot) {
        if (selectedAnnot != annot || annot.getPage().getPageIndex() != pageView.getPageIndex()) {
            return;
        }
        RectF rect = getAnnotBBoxInView(pageView, annot);
        if (isTouching) {
            rect.offset(lastPoint.x - downPoint.x, lastPoint.y - downPoint.y);
        }
        int offset = ActionLogger.getSelectionOffset();
        rect.inset(-offset, -offset);
        framePaint.setColor(PdfUtil.swapRedBlue(annot.getColor() | 0xFF000000));
        canvas.drawRect(rect, framePaint);
    }

    /** Keeps the menu of the selected annotation next to it. */
    public void onDrawForControls(DocView docView, Canvas canvas) {
        DM_Annot current = this.docView.getDocument() != null ? this.docView.getDocument().getCurrentAnnot() : null;
        if (current == null || current.getAnnotHandler() != this || isTouching) {
            return;
        }
        RectF rect = getAnnotBBoxInDocView(current);
        annotMenu.update(rect);
    }

    /** Back deselects this handler's annotation. */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        DM_Document document = docView.getDocument();
        if (keyCode == KeyEvent.KEYCODE_BACK && document != null && document.getCurrentAnnot() != null
                && document.getCurrentAnnot().getAnnotHandler() == this) {
            document.setCurrentAnnot(null, true);
            return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- add, update, remove

    /** The annotation object of the page for the data: a DM_Annot; handlers of types with their own class make that. */
    protected DM_Annot createAnnot(DM_Page page, AnnotData data) {
        DM_Annot annot = new DM_Annot(page, data.getType());
        annot.setProperties(data);
        return annot;
    }

    /** Puts what the engine needs of the type into the undo item (see the slots above); the data of an undo being redone gives its own. */
    protected void fillUndoItem(DM_UndoItem undoItem, AnnotData data) {
        if (data instanceof DM_UndoItem) {
            AppParams from = ((DM_UndoItem) data).mDatas;
            for (int key : new int[] { KEY_QUADS, KEY_ICON, KEY_ENGINE_COPY }) {
                if (from.getValue(key) != null) {
                    undoItem.mDatas.setValue(key, from.getValue(key));
                }
            }
        }
    }

    /**
     * Adds an annotation of the data to the page (isCreateUndo: the add can be undone; isSendEvent:
     * the event may wait behind the engine's other work).
     */
    public void addAnnot(final int pageIndex, AnnotData annotData, final boolean isCreateUndo, boolean isSendEvent,
            final DM_Event.EventCallback callback, final AppParams params) {
        final DM_Document document = docView.getDocument();
        final UndoItem undoItem = new UndoItem(EVENT_ADD);
        undoItem.setCurrentValue(annotData);
        undoItem.mType = getType();
        undoItem.mPageIndex = pageIndex;
        if (undoItem.mNM == null || undoItem.mNM.length() == 0) {
            undoItem.mNM = PdfUtil.generateUuid(null);
        }
        if (undoItem.mAuthor == null) {
            undoItem.mAuthor = ActionLogger.getAuthor(document);
        }
        if (undoItem.mCreationDate == null) {
            undoItem.mCreationDate = PdfUtil.currentPdfDate();
        }
        if (undoItem.mModifiedDate == null) {
            undoItem.mModifiedDate = undoItem.mCreationDate;
        }
        fillUndoItem(undoItem, annotData);
        final DM_Annot annot = createAnnot(document.getPage(pageIndex), undoItem);
        sendEvent(EVENT_ADD, undoItem, isSendEvent, new DM_Event.EventCallback() {
            @Override
            public void onEventFinished(DM_Event event, boolean success, int errorCode, DM_Page page) {
                if (success && page != null) {
                    page.addedAnnot(annot, params);
                    document.setModified(true);
                    if (isCreateUndo) {
                        document.addUndoItem(undoItem);
                    }
                    refresh(page.getPageIndex(), annot.getBBox(), null);
                }
                if (callback != null) {
                    callback.onEventFinished(event, success, errorCode, page);
                }
            }
        });
    }

    /** Gives the annotation the values of the data. */
    public void updateAnnot(final DM_Annot annot, final AnnotData annotData, final boolean isCreateUndo, boolean isSendEvent,
            final DM_Event.EventCallback callback, final AppParams params) {
        final DM_Document document = docView.getDocument();
        final UndoItem undoItem = new UndoItem(EVENT_MODIFY);
        undoItem.setCurrentValue(annotData);
        undoItem.mType = getType();
        undoItem.mNM = annot.getNM();
        undoItem.mPageIndex = annot.getPage().getPageIndex();
        undoItem.setOldValue(annot);
        fillUndoItem(undoItem, annotData);
        UndoItem before = new UndoItem(EVENT_MODIFY);
        before.setCurrentValue(annot);
        fillUndoItem(before, annot);
        undoItem.mOldDatas = before.mDatas;
        final DM_RectF oldBox = annot.getBBox();
        sendEvent(EVENT_MODIFY, undoItem, isSendEvent, new DM_Event.EventCallback() {
            @Override
            public void onEventFinished(DM_Event event, boolean success, int errorCode, DM_Page page) {
                if (success && page != null) {
                    applyValues(annot, undoItem);
                    page.modifiedAnnot(annot, params);
                    document.setModified(true);
                    if (isCreateUndo) {
                        document.addUndoItem(undoItem);
                    }
                    refresh(page.getPageIndex(), annot.getBBox(), oldBox);
                    if (annot == document.getCurrentAnnot()) {
                        color = PdfUtil.swapRedBlue(annot.getColor() | 0xFF000000);
                        opacity = PdfUtil.alphaToPercent(annot.getOpacity());
                        lineWidth = annot.getLineWidth();
                    }
                }
                if (callback != null) {
                    callback.onEventFinished(event, success, errorCode, page);
                }
            }
        });
    }

    /** The annotation takes the new values of the undo item (its type's own values too). */
    protected void applyValues(DM_Annot annot, DM_UndoItem undoItem) {
        annot.setBBox(undoItem.mBBox);
        annot.setColor(undoItem.mColor);
        annot.setOpacity(undoItem.mOpacity);
        annot.setLineWidth(undoItem.mLineWidth);
        annot.setContents(undoItem.mContents);
        annot.setModifiedDate(undoItem.mModifiedDate);
        annot.setBorderStyle(undoItem.mBorderStyle);
    }

    public void removeAnnot(final DM_Annot annot, final boolean isCreateUndo, boolean isSendEvent,
            final DM_Event.EventCallback callback, final AppParams params) {
        final DM_Document document = docView.getDocument();
        if (annot == document.getCurrentAnnot()) {
            document.setCurrentAnnot(null, false);
        }
        final UndoItem undoItem = new UndoItem(EVENT_DELETE);
        undoItem.setCurrentValue(annot);
        undoItem.mType = getType();
        undoItem.mPageIndex = annot.getPage().getPageIndex();
        fillUndoItem(undoItem, annot);
        sendEvent(EVENT_DELETE, undoItem, isSendEvent, new DM_Event.EventCallback() {
            @Override
            public void onEventFinished(DM_Event event, boolean success, int errorCode, DM_Page page) {
                if (success && page != null) {
                    page.removedAnnot(page.getAnnot(undoItem.mNM), params);
                    document.setModified(true);
                    if (isCreateUndo) {
                        document.addUndoItem(undoItem);
                    }
                    refresh(page.getPageIndex(), undoItem.mBBox, null);
                }
                if (callback != null) {
                    callback.onEventFinished(event, success, errorCode, page);
                }
            }
        });
    }

    private void sendEvent(int kind, UndoItem undoItem, boolean isSendEvent, DM_Event.EventCallback callback) {
        AnnotEvent event = new AnnotEvent(kind, undoItem);
        readerManager.getAnnotManager().dispatchEvent(2, getType(), event, docView.getDocument(), isSendEvent, callback);
    }

    /** Draws the page again where the annotation is (and was). */
    protected void refresh(int pageIndex, DM_RectF box, DM_RectF oldBox) {
        PageView pageView = docView.getPageView(pageIndex);
        if (pageView == null || box == null) {
            return;
        }
        RectF rect = box.toRectF();
        pageView.convertPdfRectToPageViewRect(rect);
        if (oldBox != null) {
            RectF old = oldBox.toRectF();
            pageView.convertPdfRectToPageViewRect(old);
            rect.union(old);
        }
        int offset = ActionLogger.getSelectionOffset() + 10;
        rect.inset(-offset, -offset);
        pageView.refresh(PdfUtil.rectFToRect(rect), true, false, null);
    }

    // ---------------------------------------------------------------- the reader's AnnotHandler

    @Override
    public int handleEvent(int eventType, AppParams paramNormal, AppParams paramCallback) {
        return 0;
    }

    @Override
    public String getAnnotType() {
        return getType();
    }

    @Override
    public void onEvent(int pageIndex, AnnotData annotData, boolean isCreateUndo, boolean isSendEvent,
            DM_Event.EventCallback callback, AppParams params) {
        addAnnot(pageIndex, annotData, isCreateUndo, isSendEvent, callback, params);
    }

    @Override
    public void onAnnotEvent(DM_Annot annot, AnnotData annotData, boolean isCreateUndo, boolean isSendEvent,
            DM_Event.EventCallback callback, AppParams params) {
        updateAnnot(annot, annotData, isCreateUndo, isSendEvent, callback, params);
    }

    @Override
    public void onAnnotAction(DM_Annot annot, boolean isCreateUndo, boolean isSendEvent, DM_Event.EventCallback callback,
            AppParams params) {
        removeAnnot(annot, isCreateUndo, isSendEvent, callback, params);
    }

    @Override
    public void setSelected(DM_Annot annot, boolean selected) {
        if (selected) {
            onAnnotSelected(annot, true);
        } else {
            onAnnotDeselected(annot, true);
        }
    }

    @Override
    public void onDrawView(DocView docView, Canvas canvas) {
        onDrawForControls(docView, canvas);
    }

    @Override
    public void drawAnnot(PageView pageView, Canvas canvas, DM_Annot annot) {
        onDraw(pageView, canvas, annot);
    }

    @Override
    public boolean onTouchView(DocView docView, MotionEvent event, int index, PointF point) {
        return onDocViewTouchEvent(docView, event, index, point);
    }

    @Override
    public boolean onTouchAnnot(PageView pageView, MotionEvent event, int index, PointF point, DM_Annot annot) {
        return annot != null && onTouchEvent(pageView, event, index, point, annot);
    }

    @Override
    public boolean canHandle(DM_Annot annot) {
        return true;
    }

    @Override
    public boolean hitTest(DM_Annot annot, PointF point) {
        return isHitAnnot(annot, point);
    }

    @Override
    public DM_RectF getBounds(DM_Annot annot) {
        return annot.getBBox();
    }

    @Override
    public void setFocused(DM_Annot annot, boolean focused) {
    }

    // ---------------------------------------------------------------- events and undo items

    /** The event of an add, change or removal (EVENT_*), for the engine, with its undo item. */
    public static class AnnotEvent extends DM_Event {
        public AnnotEvent(int kind, DM_UndoItem undoItem) {
            mType = kind;
            mUndoItem = undoItem;
            mPageIndex = undoItem.mPageIndex;
            mNM = undoItem.mNM;
        }

        @Override
        public boolean isModifyDocument() {
            return true;
        }
    }

    /**
     * The undo item of an add, change or removal (EVENT_*). Undoing and redoing go through the
     * handler of its type: an add is undone by a removal and a removal by an add; a change is
     * undone by the change back to the old values.
     */
    public static class UndoItem extends DM_UndoItem implements Cloneable {
        public final int mKind;
        /** The slots of the type's own values before the change (a change's undo gives them back). */
        public AppParams mOldDatas = new AppParams();

        public UndoItem(int kind) {
            mKind = kind;
        }

        @Override
        public boolean undo() {
            return apply(mKind == EVENT_ADD ? EVENT_DELETE : mKind == EVENT_DELETE ? EVENT_ADD : EVENT_MODIFY, true);
        }

        @Override
        public boolean redo() {
            return apply(mKind, false);
        }

        /** A copy whose current values are this one's old values and the other way round. */
        protected UndoItem reversed() {
            try {
                UndoItem copy = (UndoItem) clone();
                copy.mBBox = mOldBBox;
                copy.mOldBBox = mBBox;
                copy.mColor = mOldColor;
                copy.mOldColor = mColor;
                copy.mOpacity = mOldOpacity;
                copy.mOldOpacity = mOpacity;
                copy.mLineWidth = mOldLineWidth;
                copy.mOldLineWidth = mLineWidth;
                copy.mContents = mOldContents;
                copy.mOldContents = mContents;
                copy.mModifiedDate = mOldModifiedDate;
                copy.mOldModifiedDate = mModifiedDate;
                copy.mBorderStyle = mOldBorderStyle;
                copy.mOldBorderStyle = mBorderStyle;
                copy.mDatas = mOldDatas;
                copy.mOldDatas = mDatas;
                return copy;
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }

        private boolean apply(final int kind, final boolean back) {
            ReaderManager reader = AppContext.getInstance().getReaderManager();
            AnnotHandler found = reader.getToolManager().getAnnotHandler(mType);
            DM_Document document = reader.getDocView().getDocument();
            if (!(found instanceof AbstractAnnotHandler) || document == null) {
                return false;
            }
            final AbstractAnnotHandler handler = (AbstractAnnotHandler) found;
            document.getPage(mPageIndex, new OnResultListener<DM_Page, Void, Void>() {
                @Override
                public void onResult(boolean success, DM_Page page, Void b, Void c) {
                    if (!success || page == null) {
                        return;
                    }
                    if (kind == EVENT_ADD) {
                        handler.addAnnot(mPageIndex, UndoItem.this, false, false, null, null);
                        return;
                    }
                    DM_Annot annot = page.getAnnot(mNM);
                    if (annot == null) {
                        return;
                    }
                    if (kind == EVENT_DELETE) {
                        handler.removeAnnot(annot, false, false, null, null);
                    } else {
                        handler.updateAnnot(annot, back ? reversed() : UndoItem.this, false, false, null, null);
                    }
                }
            });
            return true;
        }
    }
}
