package com.ralderia.settings;

/**
 * Settings of a document being opened, and the entries its side documents contribute to the page
 * layout: annotation pages shown next to a page, and bookmarks on a page.
 */
public class DocSettings {
    /**
     * A page of an annotation document, shown next to page pageIndex of the main document
     * (after it when insertAfter, else before it). sourceIndex is its page in the annotation
     * document.
     */
    public static class Annotation {
        public int pageIndex;
        public boolean insertAfter;
        public int sourceIndex;
    }

    /**
     * A bookmark on page pageIndex of the main document; sourceIndex is its page in the bookmark
     * document.
     */
    public static class Bookmark {
        public int pageIndex;
        public int sourceIndex;
    }
}
