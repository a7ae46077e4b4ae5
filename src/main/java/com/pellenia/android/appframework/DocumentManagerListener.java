package com.pellenia.android.appframework;

/**
 * Told of changes to the DocumentManager's library of documents.
 */
public interface DocumentManagerListener {
    void onDocumentAdded(Document document);

    void onDocumentRemoved(Document document);

    void onDocumentUpdated(Document document);

    void onThumbnailGenerated(Document document);
}
