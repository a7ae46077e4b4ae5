package com.ralderia.view.dialog.popup.listener;

/** The button of a PopupDialog that was pressed (PopupDialog.BUTTON_*), or its back key. */
public interface DialogResultListener {
    void onResult(long button);

    void onBackClick();
}
