/*
 * Keeps the documents opened through it in a list and wraps the task layer's DocumentManager2
 * loader. Open, close and save each announce the step through the application's document events,
 * hand the work to the loader with a listener, and in that listener call the caller's callback
 * before the follow-up event. The list is what getDocument searches, what getCount counts and what
 * getCurrentDocument falls back on.
 */
package com.ralderia.doc.impl;

import com.ralderia.app.AppContext;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.AsyncCallback;
import com.ralderia.app.common.OnResultListener;
import com.ralderia.app.util.LogUtil;
import com.ralderia.doc.DocumentManager2;
import com.ralderia.doc.DocumentSource;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.read.ReaderManager;

import java.util.ArrayList;
import java.util.Iterator;

public class DocumentManagerImpl implements DocumentManager2 {
    /**
     * Documents in opening order, with the last entry serving as getCurrentDocument's fallback.
     * The same path appears twice if opened twice, and getDocument then returns the earlier entry.
     */
    ArrayList<DM_Document> documents = new ArrayList<>();
    ReaderManager panel;
    com.ralderia.doc.task.DocumentManager2 loader;

    public DocumentManagerImpl(ReaderManager manager) {
        this.panel = manager;
        this.loader = com.ralderia.doc.task.DocumentManager2.getInstance();
    }

    @Override
    public DM_Document getDocument(String filePath) {
        Iterator<DM_Document> it = documents.iterator();
        while (it.hasNext()) {
            DM_Document dm_Document = it.next();
            // Matches by the exact, case-sensitive path string; the first match wins, and a
            // missing path gives null.
            if (dm_Document.getFileDescriptor().path.equals(filePath)) {
                return dm_Document;
            }
        }
        return null;
    }

    @Override
    public void openDocument(DocumentSource source, final AsyncCallback<DM_Document, Integer, Integer> mainCallback) {
        AppContext.getInstance().getDocumentEvents().notifyDocumentAction(source);

        DM_Document document = this.loader.openDocument(source,
            new OnResultListener() {
                @Override
                public void onResult(boolean success, Object obj, Object obj2, Object obj3) {
                    onOpenResult(success, (DM_Document) obj, (Integer) obj2, (Integer) obj3);
                }

                public void onOpenResult(boolean success, DM_Document document, Integer pageCount, Integer error) {
                    if (mainCallback != null) {
                        // On failure the caller gets null instead of the document; the two
                        // integers are passed through as the loader reported them.
                        mainCallback.onResult(success, success ? document : null, pageCount, error);
                    }
                    if (success) {
                        AppContext.getInstance().getDocumentEvents().notifyDocumentOpened(!success ? null : document, pageCount, error);
                    } else {
                        // A failed document is taken back out of the list, so getDocument and
                        // getCount do not see it.
                        DocumentManagerImpl.this.documents.remove(document);
                    }
                }
            });
        // The loader's returned document is listed once the loader call returns, whatever the
        // listener later reports.
        this.documents.add(document);
    }

    @Override
    public void closeDocument(String filePath, boolean saveBeforeClose, AppParams params, final AsyncCallback<DM_Document, Integer, Integer> mainCallback) {
        DM_Document document = getDocument(filePath);
        // An unknown path fails at once with (false, null, 0, 0) and sends no document events;
        // saveDocument does the same.
        if (document == null) {
            if (mainCallback != null) {
                mainCallback.onResult(false, null, 0, 0);
                return;
            }
            return;
        }
        AppContext.getInstance().getDocumentEvents().notifyDocumentClosing(document);

        this.loader.closeDocument(filePath, saveBeforeClose, params,
            new OnResultListener() {
                @Override
                public void onResult(boolean success, Object obj, Object obj2, Object obj3) {
                    onCloseResult(success, (DM_Document) obj, (Integer) obj2, (Integer) obj3);
                }

                public void onCloseResult(boolean success, DM_Document document, Integer pageCount, Integer error) {
                    LogUtil.log("fx_sp14", "关闭文档" + String.valueOf(mainCallback));
                    if (mainCallback != null) {
                        mainCallback.onResult(success, document, pageCount, error);
                    }
                    AppContext.getInstance().getDocumentEvents().notifyDocumentRangeRemoved(document, pageCount, error);
                }
            });
        // Dropped from the list right after the loader is asked, regardless of whether the close
        // succeeds.
        this.documents.remove(document);
    }

    @Override
    public void saveDocument(String filePath, final AsyncCallback<DM_Document, Integer, Integer> mainCallback) {
        DM_Document document = getDocument(filePath);
        if (document == null) {
            if (mainCallback != null) {
                mainCallback.onResult(false, null, 0, 0);
                return;
            }
            return;
        }
        // Any current annotation is cleared first, with false as the second argument, so the save
        // starts with nothing selected.
        if (document.getCurrentAnnot() != null) {
            document.setCurrentAnnot(null, false);
        }
        AppContext.getInstance().getDocumentEvents().notifyDocumentSaving(document);

        // Saving goes through the loader's reloadDocument with true as its second argument, and
        // the result arrives in the listener below.
        this.loader.reloadDocument(filePath, true,
            new OnResultListener() {
                @Override
                public void onResult(boolean success, Object obj, Object obj2, Object obj3) {
                    onSaveResult(success, (DM_Document) obj, (Integer) obj2, (Integer) obj3);
                }

                public void onSaveResult(boolean success, DM_Document document, Integer pageCount, Integer error) {
                    if (success) {
                        // Only a successful save clears the modified flag; the saved event below
                        // is sent either way.
                        document.setModified(false);
                    }
                    if (mainCallback != null) {
                        mainCallback.onResult(success, document, pageCount, error);
                    }
                    AppContext.getInstance().getDocumentEvents().notifyDocumentSaved(document, pageCount);
                }
            });
    }

    @Override
    public int getCount() {
        return this.documents.size();
    }

    @Override
    public DM_Document getCurrentDocument() {
        if (this.documents.size() > 0) {
            // The view's document wins when there is one; otherwise the most recently listed
            // document is returned. An empty list gives null even if the view holds a document.
            if (this.panel.getDocView() == null || this.panel.getDocView().getDocument() == null) {
                return this.documents.get(this.documents.size() - 1);
            }
            return this.panel.getDocView().getDocument();
        }
        return null;
    }
}
