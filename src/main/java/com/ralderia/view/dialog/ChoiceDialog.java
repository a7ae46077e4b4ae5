package com.ralderia.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A question with up to four answers: OK (positive), Cancel (negative), Yes and No; the caller
 * shows the ones it offers. Used for a document's script alerts.
 */
public class ChoiceDialog {
    private final Dialog dialog;
    private final TextView messageView;
    private final Button positiveButton;
    private final Button negativeButton;
    private final Button yesButton;
    private final Button noButton;

    public ChoiceDialog(Activity activity) {
        dialog = new Dialog(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        messageView = new TextView(activity);
        root.addView(messageView);
        LinearLayout buttons = new LinearLayout(activity);
        positiveButton = button(activity, buttons, android.R.string.ok);
        negativeButton = button(activity, buttons, android.R.string.cancel);
        yesButton = button(activity, buttons, android.R.string.yes);
        noButton = button(activity, buttons, android.R.string.no);
        root.addView(buttons);
        dialog.setContentView(root);
    }

    private static Button button(Activity activity, LinearLayout parent, int text) {
        Button b = new Button(activity);
        b.setText(text);
        b.setVisibility(View.GONE);
        parent.addView(b);
        return b;
    }

    public TextView getMessageView() {
        return messageView;
    }

    /** The dialog's title. */
    public void setHeader(String header) {
        dialog.setTitle(header);
    }

    public Button getPositiveButton() {
        return positiveButton;
    }

    public Button getNegativeButton() {
        return negativeButton;
    }

    public Button getYesButton() {
        return yesButton;
    }

    public Button getNoButton() {
        return noButton;
    }

    public void setCancelListener(DialogInterface.OnCancelListener listener) {
        dialog.setOnCancelListener(listener);
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        dialog.setOnDismissListener(listener);
    }

    public void open() {
        dialog.show();
    }

    public void close() {
        dialog.dismiss();
    }
}
