package com.ralderia.view.dialog.common.listener;

/** The result of a FileBrowserDialog: the button pressed (FileBrowserDialog.BUTTON_*). */
public interface FileBrowserListener {
    void onResult(long button);

    void onBackClick();
}
