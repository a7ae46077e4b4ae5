package com.ralderia.view.dialog.base;

import com.ralderia.view.dialog.popup.listener.DialogResultListener;

/** What the app's button dialogs tell their listeners. */
public class DialogBase {
    /** The button pressed (PopupDialog.BUTTON_*), or back. */
    public interface FileBrowserListener extends DialogResultListener {
    }
}
