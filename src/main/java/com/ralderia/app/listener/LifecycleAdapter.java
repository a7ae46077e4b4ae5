/*
 * Empty LifecycleListener, so subclasses override only the activity stages they need.
 */
package com.ralderia.app.listener;

import android.app.Activity;
import android.os.Bundle;

public class LifecycleAdapter implements LifecycleListener {
    @Override
    public void onCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onStarted(Activity activity) {
    }

    @Override
    public void onResumed(Activity activity) {
    }

    @Override
    public void onPaused(Activity activity) {
    }

    @Override
    public void onStopped(Activity activity) {
    }

    @Override
    public void onDestroyed(Activity activity) {
    }

    /**
     * notifyLifecycle routes every event string other than its six named ones here, so unknown
     * strings land in this method.
     */
    @Override
    public void onRestarted(Activity activity) {
    }
}
