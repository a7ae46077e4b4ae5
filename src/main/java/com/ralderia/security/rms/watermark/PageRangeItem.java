package com.ralderia.security.rms.watermark;

/** An entry of the page range list: its title, the range typed (for "Pages"), chosen or not, and its kind. */
class PageRangeItem {
    String title;
    String text;
    boolean selected;
    int type;

    PageRangeItem(String title, String text, boolean selected, int type) {
        this.title = title;
        this.text = text;
        this.selected = selected;
        this.type = type;
    }
}
