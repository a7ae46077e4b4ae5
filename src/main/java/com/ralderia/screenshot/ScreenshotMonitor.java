package com.ralderia.screenshot;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

/** Tells its listener when a screenshot is saved while an activity is set. */
public class ScreenshotMonitor {
    private static ScreenshotMonitor instance;

    private ScreenshotListener listener;
    private Activity activity;
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            String path = queryPath(uri);
            if (path != null && path.toLowerCase().contains("screenshot") && listener != null) {
                listener.onScreenshot(path);
            }
        }
    };

    public static synchronized ScreenshotMonitor getInstance() {
        if (instance == null) {
            instance = new ScreenshotMonitor();
        }
        return instance;
    }

    public void setListener(ScreenshotListener listener) {
        this.listener = listener;
    }

    public void setActivity(Activity activity) {
        release();
        this.activity = activity;
        if (activity != null) {
            activity.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
        }
    }

    public void release() {
        if (activity != null) {
            activity.getContentResolver().unregisterContentObserver(observer);
            activity = null;
        }
    }

    private String queryPath(Uri uri) {
        if (uri == null || activity == null) {
            return null;
        }
        Cursor cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
