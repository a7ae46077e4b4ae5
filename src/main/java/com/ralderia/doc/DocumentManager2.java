/*
 * Contract for keeping open documents reachable by file name, with open, close and save reporting
 * their outcome through an AsyncCallback. getCurrentDoc is an alias of getCurrentDocument, and
 * Factory builds a DocumentManagerImpl bound to the given ReaderManager.
 */
package com.ralderia.doc;

import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.AsyncCallback;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.read.ReaderManager;

public interface DocumentManager2 {
    DM_Document getDocument(String fileName);

    void openDocument(DocumentSource source, AsyncCallback<DM_Document, Integer, Integer> callback);

    void closeDocument(String fileName, boolean save, AppParams paramNormal, AsyncCallback<DM_Document, Integer, Integer> callback);

    void saveDocument(String fileName, AsyncCallback<DM_Document, Integer, Integer> callback);

    int getCount();

    DM_Document getCurrentDocument();

    default DM_Document getCurrentDoc() {
        return getCurrentDocument();
    }

    class Factory {
        public static DocumentManager2 create(ReaderManager manager) {
            return new com.ralderia.doc.impl.DocumentManagerImpl(manager);
        }
    }
}
