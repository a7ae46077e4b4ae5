package com.ralderia.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A dialog of a given width with a title above the content inflated from a layout. Subclasses find
 * their views in contentView; rootLayout holds it. onShow runs each time the dialog is shown.
 */
public class BaseDialog {
    protected Dialog dialog;
    protected View contentView;
    protected LinearLayout rootLayout;
    private final TextView titleView;

    public BaseDialog(Context context, int layoutId, int theme, int width) {
        dialog = new Dialog(context, theme);
        LinearLayout frame = new LinearLayout(context);
        frame.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(context);
        titleView.setPadding(32, 24, 32, 8);
        titleView.setTextSize(18);
        frame.addView(titleView);
        rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        frame.addView(rootLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        contentView = View.inflate(context, layoutId, null);
        rootLayout.addView(contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(frame, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                BaseDialog.this.onShow();
            }
        });
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void show() {
        dialog.show();
    }

    protected void onShow() {
    }

    public void dismissDialog() {
        dialog.dismiss();
    }
}
