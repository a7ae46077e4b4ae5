package com.ralderia.app.common;

import com.ralderia.doc.DocumentSource;

/** A source of documents other than local files (a cloud drive), found by ItemRegistry by path. */
public interface FileReaderBackend {
    boolean canHandle(String path);

    void fillHistoryItem(DocumentSource source, HistoryManager.HistoryItem item);

    void savePageState(boolean reflow, String path, HistoryManager.HistoryItem item, DocumentSource source);

    /** How to open the file (its access, cache path, mode), or null to open it as a local file. */
    DocumentSource prepare(String path, HistoryManager.HistoryItem item);
}
