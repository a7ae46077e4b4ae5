/*
 * Process-wide eager singleton holding the current Activity through a WeakReference, so the holder
 * never keeps an activity alive; getActivity yields null before the first setActivity or after
 * collection.
 */
package com.ralderia.app.listener;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class ActivityHolder {
    private static ActivityHolder instance = new ActivityHolder();

    private WeakReference<Activity> activityRef;

    private ActivityHolder() {
    }

    public static ActivityHolder getInstance() {
        return instance;
    }

    public Activity getActivity() {
        return activityRef != null ? activityRef.get() : null;
    }

    public void setActivity(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }
}
