package com.ralderia.app.listener;

import android.app.Activity;
import android.os.Bundle;

/** Activity lifecycle events; extend LifecycleAdapter to override only some of them. */
public interface LifecycleListener {
    void onCreated(Activity activity, Bundle savedInstanceState);

    void onStarted(Activity activity);

    void onResumed(Activity activity);

    void onPaused(Activity activity);

    void onStopped(Activity activity);

    void onDestroyed(Activity activity);

    void onRestarted(Activity activity);
}
