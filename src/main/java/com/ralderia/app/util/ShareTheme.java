package com.ralderia.app.util;

/**
 * The theme of the app's own dialogs: a light dialog with no title bar, as the dialogs lay out
 * their own title.
 */
public class ShareTheme {

    public static int getDialogTheme() {
        return android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar;
    }

    public static int getTheme() {
        return getDialogTheme();
    }
}
