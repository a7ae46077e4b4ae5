package com.ralderia.view.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

/** A FormDialog that shows a message: its header is the input field, hidden by callers that only inform. */
public class MessageDialog extends FormDialog {
    public MessageDialog(Activity activity) {
        super(activity);
    }

    public View getHeaderView() {
        return getTopView();
    }

    public TextView getContentView() {
        return getMessageView();
    }
}
