package com.pellenia.android.appframework;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton which manages Document instances and notifies registered listeners about changes.
 */
public class DocumentManager {
    private static final String TAG = DocumentManager.class.getSimpleName();
    private static DocumentManager instance;
    /** The registered DocumentManagerListener objects. @see DocumentManagerListener */
    private ArrayList<DocumentManagerListener> listeners = new ArrayList<DocumentManagerListener>();
    private DocumentManagerListener listener;
    private int mNativeId;

    /**
     * Check the license, obtain the native identifier and initialize the native counterpart.
     */
    private DocumentManager() {
        if (!AppFrameworkSDK.isLicenseValid()) {
            throw new RuntimeException("Invalid license!");
        }
        mNativeId = JniService.nextId();
        init_native();
    }

    private native void addDocument_native(Document document);

    private native void deleteDocument_native(Document document);

    private native Document findDocument_native(String name);

    /**
     * @return The single DocumentManager instance, created on first use.
     */
    public static DocumentManager get() {
        // Created lazily on the first call. If the license check throws, instance stays null and
        // the next call tries again.
        if (instance == null) {
            instance = new DocumentManager();
        }
        return instance;
    }

    private native List<Document> getDocument_native();

    private native void init_native();

    /**
     * Called from native code when a document's thumbnail has been generated.
     *
     * @param document The updated document received from native code.
     */
    private void jni_DoneGeneratingThumbnail(final Document document) {
        // Each listener gets its own post to the main looper, so thumbnail notifications arrive on
        // the main thread.
        final ArrayList<DocumentManagerListener> snapshot;
        synchronized (listeners) {
            snapshot = new ArrayList<DocumentManagerListener>(listeners);
        }
        for (final DocumentManagerListener listener : snapshot) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onThumbnailGenerated(document);
                }
            });
        }
    }

    private native void renameDocument_native(Document document, String newDocumentName);

    /**
     * Add a Document to the DocumentManager.
     *
     * @param document The document to add.
     * @see Document
     */
    public void addDocument(Document document) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "DocumentManager.addDocument(" + document + ")");
        }
        // A document with the same name but a different type is replaced.
        final Document currentDocument = findDocument(document.getDocumentName());
        // With the same name and the same type, nothing is deleted first. Listeners then see only
        // onDocumentAdded.
        if (currentDocument != null && currentDocument.getDocumentType() != document.getDocumentType()) {
            deleteDocument(currentDocument);
       }
        addDocument_native(document);
        // Notify all listeners.
        for (final DocumentManagerListener listener : listeners) {
            // Unlike thumbnail notifications, these run synchronously on the caller's thread.
            listener.onDocumentAdded(document);
        }
    }

    /**
     * Register a DocumentManagerListener.
     * @param listener The listener to add.
     */
    public void addDocumentManagerListener(DocumentManagerListener listener) {
        // No duplicate check: a listener added twice is notified twice.
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Remove a Document.
     *
     * @param document The document to be removed; null is ignored.
     */
    public void deleteDocument(Document document) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "DocumentManager.deleteDocument(" + document + ")");
        }
        if (document == null) {
            return;
        }
        deleteDocument_native(document);
        // Notify all listeners.
        for (final DocumentManagerListener listener : listeners) {
            listener.onDocumentRemoved(document);
        }
    }

    /**
     * Obtain a list of all Document instances.
     *
     * @return A list of Document instances.
     */
    public List<Document> documents() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "DocumentManager.documents()");
        }
        return getDocument_native();
    }

    /**
     * Find a document by its name.
     *
     * @param documentName The name of the document.
     * @return The Document whose name matches the supplied String, null if no such Document was found.
     */
    public Document findDocument(String documentName) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "DocumentManager.findDocument(" + documentName + ")");
        }
        return findDocument_native(documentName);
    }

    /**
     * Disconnect the specified listener from the listener collection.
     *
     * @param listener The listener to remove.
     */
    public void removeDocumentManagerListener(DocumentManagerListener listener) {
        // ArrayList.remove drops only the first occurrence of the listener.
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Rename a document.
     *
     * @param document The document to be renamed.
     * @param newDocumentName The new name for the document.
     */
    public void renameDocument(Document document, String newDocumentName) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "DocumentManager.renameDocument(" + document + ", " + newDocumentName + ")");
        }
        renameDocument_native(document, newDocumentName);
        // Notify all listeners.
        for (final DocumentManagerListener listener : listeners) {
            // Listeners receive the same Document object that was passed to the native rename.
            listener.onDocumentUpdated(document);
        }
    }

    /**
     * Replace the listener previously set by this method with the supplied one.
     * @param listener The new listener, or null to only remove the previous one.
     */
    public void setDocumentManagerListener(DocumentManagerListener listener) {
        // Only the listener set through this method is swapped. Listeners added with
        // addDocumentManagerListener stay registered.
        if (this.listener != null) {
            removeDocumentManagerListener(this.listener);
        }
        this.listener = listener;
        if (this.listener != null) {
            addDocumentManagerListener(this.listener);
        }
    }
}
