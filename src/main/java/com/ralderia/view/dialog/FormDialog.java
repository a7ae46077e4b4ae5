package com.ralderia.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.util.ShareTheme;

/**
 * A dialog with a title, a prompt (message) text, an input field and OK/Cancel buttons. Both
 * buttons dismiss the dialog until a caller sets its own listener on them.
 */
public class FormDialog {

    private final Dialog dialog;
    private final TextView titleView;
    private final TextView messageView;
    private final EditText inputView;
    private final Button okButton;
    private final Button cancelButton;
    private final Button neutralButton;

    public FormDialog(Activity activity) {
        dialog = new Dialog(activity, ShareTheme.getDialogTheme());
        dialog.setOwnerActivity(activity);
        View root = View.inflate(activity, R.layout.form_dialog, null);
        titleView = (TextView) root.findViewById(R.id.form_dialog_title);
        messageView = (TextView) root.findViewById(R.id.form_dialog_message);
        inputView = (EditText) root.findViewById(R.id.form_dialog_input);
        okButton = (Button) root.findViewById(R.id.form_dialog_ok);
        cancelButton = (Button) root.findViewById(R.id.form_dialog_cancel);
        neutralButton = (Button) root.findViewById(R.id.form_dialog_neutral);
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

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public void setTitleResource(int resId) {
        setTitle(resId);
    }

    public TextView getPromptView() {
        return messageView;
    }

    public TextView getMessageView() {
        return messageView;
    }

    public TextView getPromptTextView() {
        return messageView;
    }

    /** The part above the message's buttons that takes input: the input field. */
    public View getTopView() {
        return inputView;
    }

    /** The bar of the OK and Cancel buttons. */
    public View getBottomView() {
        return (View) okButton.getParent();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public EditText getInputView() {
        return inputView;
    }

    public EditText getInputEditText() {
        return inputView;
    }

    public EditText getHintView() {
        return inputView;
    }

    public Button getOkButton() {
        return okButton;
    }

    public Button getPositiveButton() {
        return okButton;
    }

    public Button getConfirmButton() {
        return okButton;
    }

    /** A third button, hidden until made visible. */
    public Button getNeutralButton() {
        return neutralButton;
    }

    public Button getCancelButton() {
        return cancelButton;
    }

    public Button getNegativeButton() {
        return cancelButton;
    }

    public Dialog getDialog() {
        return dialog;
    }

    /**
     * Characters that match the regular expression are dropped from the input, whether typed,
     * pasted or set: "[/:]" turns "a/b:c" into "abc".
     */
    public void setInvalidChars(final String regex) {
        inputView.setFilters(new InputFilter[] { new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                String text = source.subSequence(start, end).toString();
                String kept = text.replaceAll(regex, "");
                return kept.equals(text) ? null : kept;
            }
        } });
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dialog.setOnDismissListener(listener);
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        dialog.setOnCancelListener(listener);
    }

    // ---- the form filler's names ----

    public void setTitleText(String title) {
        setTitle(title);
    }

    public void setTitleRes(int resId) {
        setTitleResource(resId);
    }

    public void showDialog() {
        show();
    }

    public void dismissDialog() {
        dismiss();
    }

    public void setOnCancel(DialogInterface.OnCancelListener listener) {
        setOnCancelListener(listener);
    }

    public void setOnDismiss(DialogInterface.OnDismissListener listener) {
        setOnDismissListener(listener);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
