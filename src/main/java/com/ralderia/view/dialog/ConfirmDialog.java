package com.ralderia.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.util.ShareTheme;

/**
 * A question with OK and Cancel: a title, the question's text and an extra area under it (shown
 * until a caller hides it). Both buttons dismiss the dialog until a caller sets its own listener.
 */
public class ConfirmDialog {
    private final Dialog dialog;
    private final TextView titleView;
    private final TextView contentView;
    private final View extraView;
    private final Button okButton;
    private final Button cancelButton;

    public ConfirmDialog(Activity activity) {
        dialog = new Dialog(activity, ShareTheme.getDialogTheme());
        dialog.setOwnerActivity(activity);
        View root = View.inflate(activity, R.layout.confirm_dialog, null);
        titleView = (TextView) root.findViewById(R.id.confirm_dialog_title);
        contentView = (TextView) root.findViewById(R.id.confirm_dialog_content);
        extraView = root.findViewById(R.id.confirm_dialog_extra);
        okButton = (Button) root.findViewById(R.id.confirm_dialog_ok);
        cancelButton = (Button) root.findViewById(R.id.confirm_dialog_cancel);
        View.OnClickListener dismiss = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        };
        okButton.setOnClickListener(dismiss);
        cancelButton.setOnClickListener(dismiss);
        dialog.setContentView(root);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public TextView getContentView() {
        return contentView;
    }

    public View getExtraView() {
        return extraView;
    }

    public View getOkButton() {
        return okButton;
    }

    public View getCancelButton() {
        return cancelButton;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
