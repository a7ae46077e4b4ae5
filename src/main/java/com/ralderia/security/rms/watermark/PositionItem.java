package com.ralderia.security.rms.watermark;

/** An entry of the position lists: its text, its value (0 top/left, 1 centre, 2 bottom/right), chosen or not. */
class PositionItem {
    String text;
    int value;
    boolean selected;

    PositionItem(String text, int value, boolean selected) {
        this.text = text;
        this.value = value;
        this.selected = selected;
    }
}
