/*
 * Callback contract for fine-grained document, page, annotation and view events.
 * AppEventDispatcher keeps implementers in one list, and each of its notify methods for this type
 * calls one method here on every registered listener, in registration order.
 */
package com.ralderia.app.listener;

import android.graphics.RectF;

import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.view.event.ViewEvent;

public interface DocumentListener2 {
    /**
     * Called by notifyDocumentPagesChanged.
     */
    void onPageRangeChanged(DM_Document doc, int startIndex, int endIndex);

    void onDocumentNamed(DM_Document doc, String oldPath, int pageCount);

    void onPagesMoved(DM_Document doc, int fromIndex, int toIndex);

    void onPageRectChanged(DM_Document doc, int pageIndex, DM_RectF oldRect);

    void onPageInserted(DM_Document doc, DM_Page page);

    /**
     * Called by notifyDocumentPageChanged.
     */
    void onPageIndexChanged(DM_Document doc, int pageIndex);

    void onPageStateChanged(DM_Document doc, int pageIndex, boolean isVisible, boolean isCurrent);

    /**
     * Called by notifyDocumentBegin, not by a dispatcher method of the same name.
     */
    void onDocumentLoaded(DM_Document doc);

    void onDocumentMetaChanged(DM_Document doc, String oldPath, String newPath);

    void onPagesRemoved(DM_Document doc, int startIndex, int endIndex);

    void onDocumentPathChanged(DM_Document doc, String oldPath);

    void onDocumentDetached(DM_Document doc);

    void onDocumentAttached(DM_Document doc);

    void onPageRangeShifted(DM_Document doc, int startIndex, int endIndex);

    /**
     * Called by notifyDocumentAnnot.
     */
    void onAnnotChanged(DM_Document doc, DM_Annot oldAnnot);

    void onAnnotsCleared(DM_Document doc);

    void onPageCropped(DM_Document doc, int pageIndex);

    void onPageDeleted(DM_Document doc, int pageIndex);

    void onPageRegionChanged(DM_Document doc, int pageIndex, RectF region);

    void onPageRegionUpdated(DM_Document doc, int pageIndex, RectF region, int type);

    void onDocumentModified(DM_Document doc, boolean dirty);

    void onDocumentReflowed(DM_Document doc);

    void onDocumentSelectionChanged(DM_Document doc, boolean hasSelection);

    void onDocumentUndone(DM_Document doc);

    void onDocumentRedone(DM_Document doc);

    void onDocumentRefreshed(DM_Document doc);

    /**
     * Called by notifyViewEvent; it is the only callback here without a document.
     */
    void onViewEvent(ViewEvent event);
}
