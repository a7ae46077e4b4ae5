package com.ralderia.app.listener;

import com.ralderia.doc.DocumentSource;
import com.ralderia.doc.model.DM_Document;

/** Document-state events; extend DocumentStateAdapter to override only some of them. */
public interface DocumentListener {
    /** A document is about to be opened from this source. */
    void onDocumentAction(DocumentSource source);

    void onDocumentRange(DM_Document document, int startIndex, int endIndex);

    void onDocumentOpened(DM_Document document, int nLoadResult, int nDocResult);

    /** A document was closed, with the close result and its error code. */
    void onDocumentRangeRemoved(DM_Document document, int startIndex, int endIndex);

    /** Opening the source failed, with its error code and detail. */
    void onDocumentActionRange(DocumentSource src, int errorCode, int errorDetail);

    void onDocumentClosing(DM_Document document);

    void onDocumentPage(DM_Document document, int pageIndex);

    void onDocumentReady(DM_Document document);

    void onDocumentPagesLoaded(DM_Document document, int startIndex, int endIndex, int value);

    void onDocumentPageEvent(DM_Document document, int pageIndex);

    void onDocumentDirty(DM_Document document);

    void onDocumentSwitched(DM_Document document);

    void onDocumentSaving(DM_Document document);

    void onDocumentSaved(DM_Document document, int code);
}
