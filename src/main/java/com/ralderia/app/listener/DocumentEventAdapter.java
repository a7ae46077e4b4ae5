/*
 * Abstract no-op DocumentListener2: every callback has an empty body, so a subclass overrides just
 * the page, annotation and document events it needs and registers with
 * AppEventDispatcher.addDocumentListener. Although the class is abstract, it declares no abstract
 * methods, so an anonymous subclass with no overrides still compiles. The dispatcher passes its
 * arguments straight through, so the values seen here are exactly those given to the matching
 * notify method.
 */
package com.ralderia.app.listener;

import android.graphics.RectF;

import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.view.event.ViewEvent;

public abstract class DocumentEventAdapter implements DocumentListener2 {
    @Override
    public void onPageRangeChanged(DM_Document dm_Document, int startIndex, int endIndex) {
    }

    /**
     * notifyDocumentNamed passes its fileName and state arguments here unchanged, in that order.
     */
    @Override
    public void onDocumentNamed(DM_Document dm_Document, String fileName, int state) {
    }

    @Override
    public void onPagesMoved(DM_Document dm_Document, int startIndex, int endIndex) {
    }

    @Override
    public void onPageRectChanged(DM_Document dm_Document, int pageIndex, DM_RectF rect) {
    }

    @Override
    public void onPageInserted(DM_Document dm_Document, DM_Page dm_Page) {
    }

    @Override
    public void onPageIndexChanged(DM_Document dm_Document, int pageIndex) {
    }

    /**
     * Both flags come unchanged from notifyPageStateChanged.
     */
    @Override
    public void onPageStateChanged(DM_Document dm_Document, int pageIndex, boolean isVisible, boolean isCurrent) {
    }

    @Override
    public void onDocumentLoaded(DM_Document dm_Document) {
    }

    @Override
    public void onDocumentMetaChanged(DM_Document dm_Document, String key, String value) {
    }

    @Override
    public void onPagesRemoved(DM_Document dm_Document, int startIndex, int endIndex) {
    }

    @Override
    public void onDocumentPathChanged(DM_Document dm_Document, String path) {
    }

    @Override
    public void onDocumentDetached(DM_Document dm_Document) {
    }

    @Override
    public void onDocumentAttached(DM_Document dm_Document) {
    }

    @Override
    public void onPageRangeShifted(DM_Document dm_Document, int startIndex, int endIndex) {
    }

    @Override
    public void onAnnotChanged(DM_Document dm_Document, DM_Annot annot) {
    }

    @Override
    public void onAnnotsCleared(DM_Document dm_Document) {
    }

    @Override
    public void onPageCropped(DM_Document dm_Document, int pageIndex) {
    }

    @Override
    public void onPageDeleted(DM_Document dm_Document, int pageIndex) {
    }

    /**
     * The Android RectF arrives unchanged from notifyPageRegionChanged; onPageRectChanged above
     * receives a DM_RectF instead.
     */
    @Override
    public void onPageRegionChanged(DM_Document dm_Document, int pageIndex, RectF rect) {
    }

    /**
     * type is forwarded unchanged from notifyPageRegionUpdated.
     */
    @Override
    public void onPageRegionUpdated(DM_Document dm_Document, int pageIndex, RectF rect, int type) {
    }

    @Override
    public void onDocumentModified(DM_Document dm_Document, boolean modified) {
    }

    @Override
    public void onDocumentReflowed(DM_Document dm_Document) {
    }

    @Override
    public void onDocumentSelectionChanged(DM_Document dm_Document, boolean active) {
    }

    @Override
    public void onDocumentUndone(DM_Document dm_Document) {
    }

    @Override
    public void onDocumentRedone(DM_Document dm_Document) {
    }

    @Override
    public void onDocumentRefreshed(DM_Document dm_Document) {
    }

    @Override
    public void onViewEvent(ViewEvent event) {
    }
}
