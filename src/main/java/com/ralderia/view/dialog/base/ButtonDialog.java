package com.ralderia.view.dialog.base;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.ralderia.view.dialog.popup.PopupDialog;

/** A popup dialog with a title bar, content and a row of buttons (BUTTON_* bits) whose presses go to its listener. */
public class ButtonDialog extends PopupDialog {
    public ButtonDialog(Context context, int theme) {
        super((Activity) context, theme, true);
        initLayout();
    }

    public void setBackButtonVisibility(int visibility) {
        setBackButtonVisible(visibility == View.VISIBLE);
    }

    public void setListener(DialogBase.FileBrowserListener listener) {
        setResultListener(listener);
    }
}
