package com.ralderia.view.dialog.popup;

import android.app.Activity;

/**
 * Base of the app's popup dialogs: it keeps the Activity they belong to.
 */
public class PopupDialog {

    protected final Activity activity;

    public PopupDialog(Activity activity) {
        this.activity = activity;
    }
}
