package com.ralderia.view.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.support.v4.app.FragmentActivity;

import java.util.HashMap;
import java.util.Map;

/** A wait dialog per activity ("deleting ...") and plain message boxes. */
public class DialogUtil {
    private static final Map<Activity, ProgressDialog> waitDialogs = new HashMap<>();

    /** Shows the activity's wait dialog with the message (one at a time per activity). */
    public static void show(Activity activity, String message) {
        ProgressDialog dialog = waitDialogs.get(activity);
        if (dialog == null) {
            dialog = new ProgressDialog(activity);
            dialog.setCancelable(false);
            waitDialogs.put(activity, dialog);
        }
        dialog.setMessage(message);
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    public static void dismiss(Activity activity) {
        ProgressDialog dialog = waitDialogs.remove(activity);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public static void hideLoadingDialog(FragmentActivity activity) {
        dismiss(activity);
    }

    public static void showMessageDialog(FragmentActivity activity, String message) {
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }
}
