/*
 * Empty DocumentListener implementation, so subclasses handle only the open, save, close and page
 * events they need; instances subscribe through AppEventDispatcher.addDocumentStateListener or
 * registerListener.
 */
package com.ralderia.app.listener;

import com.ralderia.doc.DocumentSource;
import com.ralderia.doc.model.DM_Document;

public class DocumentStateAdapter implements DocumentListener {
    @Override
    public void onDocumentAction(DocumentSource source) {
    }

    @Override
    public void onDocumentRange(DM_Document document, int startIndex, int endIndex) {
    }

    @Override
    public void onDocumentOpened(DM_Document document, int nLoadResult, int nDocResult) {
    }

    @Override
    public void onDocumentRangeRemoved(DM_Document document, int startIndex, int endIndex) {
    }

    @Override
    public void onDocumentActionRange(DocumentSource src, int errorCode, int errorDetail) {
    }

    @Override
    public void onDocumentClosing(DM_Document document) {
    }

    @Override
    public void onDocumentPage(DM_Document document, int pageIndex) {
    }

    @Override
    public void onDocumentReady(DM_Document document) {
    }

    /**
     * When called from notifyDocumentPagesLoaded, startIndex is 0 and endIndex is the page count
     * minus one, for example 0 and 11 for a 12-page document.
     */
    @Override
    public void onDocumentPagesLoaded(DM_Document document, int startIndex, int endIndex, int value) {
    }

    @Override
    public void onDocumentPageEvent(DM_Document document, int pageIndex) {
    }

    @Override
    public void onDocumentDirty(DM_Document document) {
    }

    @Override
    public void onDocumentSwitched(DM_Document document) {
    }

    @Override
    public void onDocumentSaving(DM_Document document) {
    }

    @Override
    public void onDocumentSaved(DM_Document document, int code) {
    }
}
