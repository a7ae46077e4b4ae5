/*
 * Pairs a cached document with a page index and an active flag, all fixed at construction.
 */
package com.ralderia.doc.task;

class DocumentEntry {
    CachedDocument document;
    int pageIndex;
    boolean isActive;

    DocumentEntry(CachedDocument document, int pageIndex, boolean isActive) {
        this.document = document;
        this.pageIndex = pageIndex;
        this.isActive = isActive;
    }

}
