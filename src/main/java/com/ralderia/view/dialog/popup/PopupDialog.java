package com.ralderia.view.dialog.popup;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralderia.view.dialog.popup.listener.DismissCallback;

/**
 * Base of the app's popup dialogs: it keeps the Activity they belong to. After initLayout the
 * dialog has a title bar (a back button and the title) over the content a caller sets.
 */
public class PopupDialog extends Dialog {

    protected final Activity activity;
    private TextView titleView;
    private Button backButton;
    private FrameLayout contentFrame;
    private int dialogType;
    private int titleStyle;

    public PopupDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    /** A dialog in the given theme; cancelable tells whether back or a touch outside closes it. */
    public PopupDialog(Activity activity, int theme, boolean cancelable) {
        super(activity, theme);
        this.activity = activity;
        setCancelable(cancelable);
    }

    public void initLayout() {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout titleBar = new LinearLayout(activity);
        backButton = new Button(activity);
        backButton.setText("<");
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        titleView = new TextView(activity);
        titleBar.addView(backButton);
        titleBar.addView(titleView);
        contentFrame = new FrameLayout(activity);
        root.addView(titleBar);
        root.addView(contentFrame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        super.setContentView(root);
    }

    public void setDialogType(int type) {
        dialogType = type;
    }

    public void setTitleText(String title) {
        titleView.setText(title);
    }

    public void setBackButtonVisible(boolean visible) {
        backButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** 0: the plain title bar. */
    public void setTitleStyle(int style) {
        titleStyle = style;
    }

    /** After initLayout the view goes under the title bar; before, it is the whole dialog. */
    @Override
    public void setContentView(View view) {
        if (contentFrame == null) {
            super.setContentView(view);
            return;
        }
        contentFrame.removeAllViews();
        contentFrame.addView(view);
    }

    public void setDismissCallback(final DismissCallback callback) {
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                callback.onDismiss();
            }
        });
    }

    public void showDialog() {
        show();
    }
}
