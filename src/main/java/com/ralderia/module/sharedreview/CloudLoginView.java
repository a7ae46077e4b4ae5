package com.ralderia.module.sharedreview;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;

/**
 * Signs in to the review's file server: asks for the user name and password, connects with them
 * in the background and, when the server answers, keeps them in the settings (SMB_User,
 * SMB_Passwd) and tells the success listener; a refused sign-in or cancel tells the fail listener.
 */
public class CloudLoginView extends Dialog {
    public interface LoginSuccessListener {
        void onResult(int result);
    }

    public interface LoginFailListener {
        void onResult(int result);
    }

    private FileSource source;
    private LoginSuccessListener successListener;
    private LoginFailListener failListener;
    final EditText userEdit;
    final EditText passwordEdit;

    /** type 0: an SMB share. */
    public CloudLoginView(Activity activity, int type) {
        super(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        userEdit = new EditText(activity);
        userEdit.setHint(R.string.rv_sharereview_login_user);
        passwordEdit = new EditText(activity);
        passwordEdit.setHint(R.string.rv_sharereview_login_password);
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Button ok = new Button(activity);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login(userEdit.getText().toString(), passwordEdit.getText().toString());
            }
        });
        Button cancel = new Button(activity);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (failListener != null) {
                    failListener.onResult(1);
                }
            }
        });
        root.addView(userEdit);
        root.addView(passwordEdit);
        root.addView(ok);
        root.addView(cancel);
        setContentView(root);
        setCancelable(false);
    }

    public void setServer(String serverUrl, FileSource source) {
        this.source = source;
        setTitle(serverUrl);
    }

    public void setSuccessListener(LoginSuccessListener listener) {
        successListener = listener;
    }

    public void setFailListener(LoginFailListener listener) {
        failListener = listener;
    }

    public void showDialog() {
        show();
    }

    private void login(final String user, final String password) {
        source.setCredentials(user, password);
        final Handler main = new Handler(Looper.getMainLooper());
        AppContext.getInstance().getThreadManager().runInBackground(new Runnable() {
            @Override
            public void run() {
                final boolean connected = source.connect();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (connected) {
                            AppContext.getInstance().getPreferences().putString("ShareReviewModule", "SMB_User", user);
                            AppContext.getInstance().getPreferences().putString("ShareReviewModule", "SMB_Passwd", password);
                            dismiss();
                            if (successListener != null) {
                                successListener.onResult(0);
                            }
                        } else {
                            AppContext.getInstance().getToaster().show(R.string.rv_sharereview_toast_neterror, 0);
                            dismiss();
                            if (failListener != null) {
                                failListener.onResult(1);
                            }
                        }
                    }
                });
            }
        });
    }
}
