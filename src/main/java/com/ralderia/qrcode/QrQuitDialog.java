/*
 * Builds and shows a confirmation dialog with confirm and cancel buttons, using a FormDialog with
 * its input field hidden. The confirm button dismisses the dialog and then runs the caller's
 * listener. The cancel button only dismisses it. Both ignore clicks that CommonUtil.isFastClick
 * flags. The dialog is not cancelable, so only the buttons close it. showQuitDialog does not read
 * or set the static quitDialog and isShowing fields.
 */
package com.ralderia.qrcode;

import android.app.Activity;
import android.view.View;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.util.CommonUtil;
import com.ralderia.view.dialog.FormDialog;
import com.ralderia.view.dialog.popup.PopupDialog;

public class QrQuitDialog {
    public static QrQuitDialogBase quitDialog = null;
    public static boolean isShowing = false;

    public static void showQuitDialog(final Activity context, final View.OnClickListener okListener) {
        final FormDialog dialog = new FormDialog(context);
        dialog.getPositiveButton().setText(R.string.fx_string_qrcode_quit_ok);
        dialog.getPositiveButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!CommonUtil.isFastClick()) {
                    dialog.dismiss();
                    // okListener may be null; the dialog still closes.
                    if(okListener != null)
                        okListener.onClick(view);
                }
            }
        });

        dialog.getNegativeButton().setText(R.string.fx_string_qrcode_quit_cancel);
        dialog.getNegativeButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!CommonUtil.isFastClick()) {
                    dialog.dismiss();
                }
            }
        });

        // Back presses and outside touches cannot close the dialog, so the user must choose a
        // button.
        dialog.getDialog().setCancelable(false);
        dialog.getMessageView().setText(R.string.fx_string_qrcode_quit_content);
        dialog.setTitle(R.string.fx_string_qrcode_quit_tip);
        // Hides the text field so the FormDialog shows only the message.
        dialog.getInputView().setVisibility(View.GONE);
        dialog.show();
    }

    public static class QrQuitDialogBase extends PopupDialog {

        /**
         * Passes null to PopupDialog; being protected, it can only be built from this package or a
         * subclass.
         */
        protected QrQuitDialogBase() {
            super(null);
        }
    }
}
