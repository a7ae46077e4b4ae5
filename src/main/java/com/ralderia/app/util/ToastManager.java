package com.ralderia.app.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows toasts with the application context. A call from another thread is posted to the main
 * thread, where toasts must be made.
 */
public class ToastManager {

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ToastManager(Context context) {
        this.context = context;
    }

    /** show under the name the cloud drives call it by. */
    public void showMessage(String text) {
        show(text);
    }

    public void show(String text) {
        show(text, Toast.LENGTH_SHORT);
    }

    public void showToast(String text) {
        show(text);
    }

    /** Messages for developers: written to the log, not shown. */
    public void showDebug(String text) {
        android.util.Log.d("ToastManager", text);
    }

    public void showToast(String text, int duration) {
        show(text, duration);
    }

    public void show(int resId) {
        show(resId, Toast.LENGTH_SHORT);
    }

    public void show(int resId, int duration) {
        show(context.getString(resId), duration);
    }

    public void show(final String text, final int duration) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, text, duration).show();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, text, duration).show();
                }
            });
        }
    }
}
