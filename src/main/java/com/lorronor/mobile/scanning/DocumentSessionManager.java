package com.lorronor.mobile.scanning;

import com.pellenia.android.appframework.Document;

/**
 * Opens scanned documents in sessions, starts new ones, hands sessions between screens by id,
 * and saves a session as a PDF or as images.
 */
public interface DocumentSessionManager {
    /** Told on the main thread how a load or save goes. */
    interface ProgressListener {
        void onStartedAction(DocumentSession session, String name);

        void onFinishedAction(DocumentSession session, Document document);

        void onCanceledAction(DocumentSession session);

        void onUpdateProgress(DocumentSession session, int progress, int max);
    }

    DocumentEditingSession createSession();

    DocumentSession getViewingSessionForDocument(Document document, ProgressListener progressListener);

    DocumentEditingSession getEditingSession(DocumentSession viewingSession);

    void cancelLoading(Document document);

    int getSessionId(DocumentSession session);

    DocumentSession getSessionForId(int sessionId);

    void saveSessionAsDocument(DocumentSession session, String filePath, Document.DocumentType documentType,
            ProgressListener progressListener);
}
