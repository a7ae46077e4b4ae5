package com.ralderia.view.dialog.popup;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralderia.view.dialog.popup.listener.DialogResultListener;

/**
 * Base of the app's popup dialogs: it keeps the Activity they belong to. A title bar, the content
 * view and a row of the buttons chosen with setButtons (BUTTON_* bits); a pressed button goes to
 * the result listener.
 */
public class PopupDialog {
    public static final long BUTTON_CANCEL = 1L;
    public static final long BUTTON_NO = 2L;
    public static final long BUTTON_OK = 4L;
    public static final long BUTTON_YES = 16L;

    protected final Activity activity;
    private final Dialog dialog;
    private final FrameLayout titleBar;
    private final TextView titleView;
    private final FrameLayout contentContainer;
    private final LinearLayout buttonRow;
    private DialogResultListener resultListener;

    public PopupDialog(Activity activity) {
        this(activity, 0, false);
    }

    /** theme 0 takes the default dialog theme. */
    public PopupDialog(Activity activity, int theme, boolean cancelable) {
        this.activity = activity;
        dialog = theme == 0 ? new Dialog(activity) : new Dialog(activity, theme);
        dialog.setCancelable(cancelable);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        titleBar = new FrameLayout(activity);
        titleView = new TextView(activity);
        titleBar.addView(titleView);
        contentContainer = new FrameLayout(activity);
        buttonRow = new LinearLayout(activity);
        root.addView(titleBar);
        root.addView(contentContainer, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(buttonRow);
        dialog.setContentView(root);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && resultListener != null) {
                    resultListener.onBackClick();
                }
                return false;
            }
        });
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitleVisible(boolean visible) {
        titleBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setTitleBarVisibility(int visibility) {
        titleBar.setVisibility(visibility);
    }

    /** A view in place of the title text (null: the title text again). */
    public void setTitleView(View view) {
        titleBar.removeAllViews();
        titleBar.addView(view != null ? view : titleView);
    }

    /** The dialog's content (null leaves it empty, which frees the last view for another parent). */
    public void setContentView(View view) {
        contentContainer.removeAllViews();
        if (view != null) {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            contentContainer.addView(view);
        }
    }

    public void setHeight(int height) {
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.height = height;
        dialog.getWindow().setAttributes(params);
    }

    public void setButtons(long buttons) {
        buttonRow.removeAllViews();
        addButton(buttons, BUTTON_CANCEL, android.R.string.cancel);
        addButton(buttons, BUTTON_NO, android.R.string.no);
        addButton(buttons, BUTTON_YES, android.R.string.yes);
        addButton(buttons, BUTTON_OK, android.R.string.ok);
    }

    private void addButton(long buttons, final long button, int textId) {
        if ((buttons & button) == 0) {
            return;
        }
        Button view = new Button(activity);
        view.setText(textId);
        view.setTag(button);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (resultListener != null) {
                    resultListener.onResult(button);
                }
            }
        });
        buttonRow.addView(view);
    }

    public void setResultListener(DialogResultListener listener) {
        resultListener = listener;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dialog.setOnDismissListener(listener);
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        dialog.setOnCancelListener(listener);
    }

    public Dialog getDialog() {
        return dialog;
    }

    public void show() {
        dialog.show();
    }

    public void showDialog() {
        show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
