package com.ralderia.security.rms.watermark;

/**
 * The page's editing state: the mode (0 nothing selected, 3 a text selected for editing) and the
 * text selected, whose editor is told when it is selected or no longer.
 */
class WatermarkEventHandler {
    private final WatermarkManager manager;
    private WatermarkListener editor;
    private WatermarkItem selectedItem;
    private int mode;

    WatermarkEventHandler(WatermarkManager manager) {
        this.manager = manager;
    }

    void setEditor(WatermarkListener editor) {
        this.editor = editor;
    }

    WatermarkListener getEditor() {
        return editor;
    }

    WatermarkManager getWatermarkManager() {
        return manager;
    }

    void setMode(int mode) {
        this.mode = mode;
    }

    int getMode() {
        return mode;
    }

    WatermarkItem getSelectedItem() {
        return selectedItem;
    }

    void setSelectedItem(WatermarkItem item) {
        WatermarkItem old = selectedItem;
        selectedItem = item;
        if (editor != null && old != null) {
            editor.deselect(old);
        }
        if (editor != null && item != null) {
            editor.select(item);
        }
    }
}
