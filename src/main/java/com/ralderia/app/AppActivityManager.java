package com.ralderia.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ralderia.app.listener.ActivityHolder;
import com.ralderia.app.listener.LifecycleListener;
import com.ralderia.read.ReaderManager;
import com.ralderia.read.imp.RD_ReadActivity;

/**
 * The app's frame: follows the activities of the app (AppMain registers it), keeps the current one
 * in ActivityHolder, tells LifecycleListeners, and opens documents in the reader.
 */
public class AppActivityManager implements Application.ActivityLifecycleCallbacks {
    public Activity getCurrentActivity() {
        return ActivityHolder.getInstance().getActivity();
    }

    public Activity getActivity() {
        return getCurrentActivity();
    }

    public Activity getTopActivity() {
        return getCurrentActivity();
    }

    public void registerLifecycleListener(LifecycleListener listener) {
        addLifecycleListener(listener);
    }

    public void unregisterLifecycleListener(LifecycleListener listener) {
        removeLifecycleListener(listener);
    }

    public void addLifecycleListener(LifecycleListener listener) {
        AppContext.getInstance().getEventManager().addLifecycleListener(listener);
    }

    public void removeLifecycleListener(LifecycleListener listener) {
        AppContext.getInstance().getEventManager().removeLifecycleListener(listener);
    }

    /** Opens the file in the running reader, or starts the reader screen with it. */
    public void openDocument(String path) {
        ReaderManager reader = AppContext.getInstance().getReaderManager();
        if (reader.getReaderView().getActivity() != null) {
            reader.openDocument(path);
            return;
        }
        Activity current = getCurrentActivity();
        Context context = current != null ? current : AppContext.getInstance().getContext();
        Intent intent = new Intent(context, RD_ReadActivity.class);
        intent.putExtra("filePath", path);
        if (current == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private void notify(String event, Activity activity, Bundle state) {
        AppContext.getInstance().getEventManager().notifyLifecycle(event, activity, state);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        ActivityHolder.getInstance().setActivity(activity);
        notify("created", activity, savedInstanceState);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        notify("started", activity, null);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ActivityHolder.getInstance().setActivity(activity);
        notify("resumed", activity, null);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        notify("paused", activity, null);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        notify("stopped", activity, null);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (getCurrentActivity() == activity) {
            ActivityHolder.getInstance().setActivity(null);
        }
        notify("destroyed", activity, null);
    }
}
