package com.ralderia.module.emailreview;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.foxit.mobile.pdf.lite.R;

/**
 * Asks what to do with a reviewer's copy whose review has its master document elsewhere: skip
 * (merge later), relocate the master document, or close the copy.
 */
public class IdentityDialog extends Dialog {
    public interface IdentityDialogListener {
        void onSkip();

        void onRelocate();

        void onClose();
    }

    private IdentityDialogListener listener;

    public IdentityDialog(Activity activity, int theme) {
        super(activity, theme);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView message = new TextView(activity);
        message.setText(R.string.rv_emailreview_identity_message);
        root.addView(message);
        LinearLayout buttons = new LinearLayout(activity);
        buttons.addView(button(activity, R.string.rv_emailreview_identity_skip, 0));
        buttons.addView(button(activity, R.string.rv_emailreview_identity_relocate, 1));
        buttons.addView(button(activity, R.string.rv_emailreview_identity_close, 2));
        root.addView(buttons);
        setTitle(R.string.rv_emailreview_warningdlg_title);
        setContentView(root);
        setCancelable(false);
    }

    private Button button(Activity activity, int text, final int which) {
        Button button = new Button(activity);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener == null) {
                    return;
                }
                if (which == 0) {
                    listener.onSkip();
                } else if (which == 1) {
                    listener.onRelocate();
                } else {
                    listener.onClose();
                }
            }
        });
        return button;
    }

    public void setResultListener(IdentityDialogListener listener) {
        this.listener = listener;
    }

    public void showDialog() {
        show();
    }
}
