package com.ralderia.read.panel.annot;

/** What the annotation panel's controller tells the panel. */
interface PanelCallback {
    /** The list was reset or changed. */
    void onItemsChanged();

    /** The document has no annotation to list. */
    void onEmpty();

    /** Page index+1 of pageCount was read; (0, 0) when all pages were. */
    void onPageChanged(int page, int pageCount);

    /** Reading stopped at this page. */
    void onPageLoaded(int pageIndex);

    /** A review sync is (or is no longer) busy. */
    void onBusyChanged(boolean busy);
}
