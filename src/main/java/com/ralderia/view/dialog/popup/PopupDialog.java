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
import com.ralderia.view.dialog.popup.listener.DismissCallback;

/**
 * Base of the app's popup dialogs: it keeps the Activity they belong to. After initLayout the
 * dialog has a title bar (a back button and the title) over the content a caller sets. setButtons
 * adds a row of the chosen buttons (BUTTON_* bits) under the content; a pressed button goes to the
 * result listener.
 */
public class PopupDialog extends Dialog {
    public static final long BUTTON_CANCEL = 1L;
    public static final long BUTTON_NO = 2L;
    public static final long BUTTON_OK = 4L;
    public static final long BUTTON_YES = 16L;

    protected final Activity activity;
    private TextView titleView;
    private Button backButton;
    private FrameLayout contentFrame;
    private int dialogType;
    private int titleStyle;
    private LinearLayout root;
    private LinearLayout titleBar;
    private LinearLayout buttonRow;
    private View content;
    private int titleBarVisibility = View.VISIBLE;
    private DialogResultListener resultListener;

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
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        titleBar = new LinearLayout(activity);
        titleBar.setId(com.foxit.mobile.pdf.lite.R.id.dlg_top_title);
        titleBar.setVisibility(titleBarVisibility);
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

    /** The dialog's whole view (title bar, content, buttons), after initLayout. */
    public View getRootView() {
        return root;
    }

    private boolean autoDismiss;

    /** Whether a pressed button closes the dialog too (it does not unless set). */
    public void setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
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

    /**
     * After initLayout the view goes under the title bar; before, it is the whole dialog. null
     * leaves the dialog without content, which frees the last view for another parent.
     */
    @Override
    public void setContentView(View view) {
        content = view;
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        if (contentFrame == null) {
            if (view != null) {
                super.setContentView(view);
            }
            return;
        }
        contentFrame.removeAllViews();
        if (view != null) {
            contentFrame.addView(view);
        }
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

    // ---- title bar visibility, height, buttons ----

    public void setTitle(String title) {
        super.setTitle(title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setTitleBarVisibility(int visibility) {
        titleBarVisibility = visibility;
        if (titleBar != null) {
            titleBar.setVisibility(visibility);
        }
    }

    public void setTitleVisible(boolean visible) {
        setTitleBarVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** A view in place of the title text (null: the title text again). */
    public void setTitleView(View view) {
        if (titleBar != null) {
            titleBar.removeView(titleBar.getChildAt(1));
            titleBar.addView(view != null ? view : titleView);
        }
    }

    public void setHeight(int height) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.height = height;
        getWindow().setAttributes(params);
    }

    public void setButtons(long buttons) {
        if (contentFrame == null) {
            View view = content;
            initLayout();
            setBackButtonVisible(false);
            setContentView(view);
        }
        if (buttonRow == null) {
            buttonRow = new LinearLayout(activity);
            root.addView(buttonRow);
        }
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
        view.setTag(button);
        view.setText(textId);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (resultListener != null) {
                    resultListener.onResult(button);
                }
                if (autoDismiss) {
                    dismiss();
                }
            }
        });
        buttonRow.addView(view);
    }

    /** Enables or disables the buttons of the given BUTTON_* bits. */
    public void setButtonEnable(boolean enabled, long buttons) {
        for (int i = 0; buttonRow != null && i < buttonRow.getChildCount(); i++) {
            if ((buttons & (Long) buttonRow.getChildAt(i).getTag()) != 0) {
                buttonRow.getChildAt(i).setEnabled(enabled);
            }
        }
    }

    /** A dialog in the given theme (the shared review's web page). */
    public PopupDialog(Activity activity, int theme) {
        this(activity, theme, true);
        initLayout();
    }

    /** setButtons under the name the shared review uses (0: no buttons). */
    public void setButtonMode(int buttons) {
        setButtons(buttons);
    }

    public void setResultListener(DialogResultListener listener) {
        resultListener = listener;
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    resultListener.onBackClick();
                }
                return false;
            }
        });
    }
}
