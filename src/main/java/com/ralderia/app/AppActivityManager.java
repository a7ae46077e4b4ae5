package com.ralderia.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ralderia.app.listener.ActivityHolder;
import com.ralderia.app.listener.ActivityListener;
import com.ralderia.app.listener.LifecycleListener;
import com.ralderia.home.HomeHost;
import com.ralderia.home.HomeModule;
import com.ralderia.home.HomeNavigator;
import com.ralderia.read.ReaderManager;
import com.ralderia.read.imp.RD_ReadActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's frame: follows the activities of the app (AppMain registers it), keeps the current one
 * in ActivityHolder, tells LifecycleListeners, and opens documents in the reader. It also keeps the
 * home modules, which register at start before the home screen exists, and hands them to the home
 * screen (the launcher activity that implements HomeHost) while it runs.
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

    public void openFile(String path) {
        openDocument(path);
    }

    // ---- the home screen ----

    private final List<HomeModule> homeModules = new ArrayList<>();
    private final List<ActivityListener> homeActivityListeners = new ArrayList<>();
    private final List<LifecycleListener> homeLifecycleListeners = new ArrayList<>();
    private HomeHost homeHost;

    public boolean registerHomeModule(HomeModule module) {
        if (homeModules.contains(module)) {
            return false;
        }
        homeModules.add(module);
        if (homeHost != null) {
            module.loadHomeModule(homeHost.getActivity());
            homeHost.refresh();
        }
        return true;
    }

    public boolean registerModule(HomeModule module) {
        return registerHomeModule(module);
    }

    public boolean addModule(HomeModule module) {
        return registerHomeModule(module);
    }

    public boolean unregisterHomeModule(HomeModule module) {
        if (!homeModules.remove(module)) {
            return false;
        }
        if (homeHost != null) {
            module.unloadHomeModule(homeHost.getActivity());
            if (homeHost.getActiveModule() == module) {
                homeHost.setActiveModule(homeModules.isEmpty() ? null : homeModules.get(0));
            }
            homeHost.refresh();
        }
        return true;
    }

    public boolean unregisterModule(HomeModule module) {
        return unregisterHomeModule(module);
    }

    public boolean removeModule(HomeModule module) {
        return unregisterHomeModule(module);
    }

    /** The registered home modules, in the order they registered. */
    public List<HomeModule> getHomeModules() {
        return new ArrayList<>(homeModules);
    }

    /** Shows the module on the home screen; without a running home screen nothing is shown. */
    public void activateHomeModule(HomeModule module) {
        if (homeHost != null) {
            homeHost.setActiveModule(module);
        }
    }

    public void activateModule(HomeModule module) {
        activateHomeModule(module);
    }

    public void showModule(HomeModule module) {
        activateHomeModule(module);
    }

    /** The module the home screen shows, or null when no home screen runs. */
    public HomeModule getCurrentModule() {
        return homeHost != null ? homeHost.getActiveModule() : null;
    }

    public Object getCurrentView() {
        return getCurrentModule();
    }

    /** The running home screen, or null. */
    public HomeHost getHomeScreen() {
        return homeHost;
    }

    /** The home screen's tab bar and toolbar row, or null when no home screen runs. */
    public HomeNavigator getHomeFrame() {
        return homeHost != null ? homeHost.getHomeNavigator() : null;
    }

    public HomeNavigator getToolbarController() {
        return getHomeFrame();
    }

    /** In edit mode a module owns the screen: the tab bar takes no taps. */
    public void setEditMode(boolean editMode) {
        if (homeHost != null) {
            homeHost.getHomeNavigator().setTabBarEnabled(!editMode);
        }
    }

    public void showNavigationBar() {
        if (homeHost != null) {
            homeHost.getHomeNavigator().showTabBar();
        }
    }

    /** Key, result and configuration events of the home screen. */
    public void registerActivityListener(ActivityListener listener) {
        homeActivityListeners.add(listener);
    }

    public void unregisterActivityListener(ActivityListener listener) {
        homeActivityListeners.remove(listener);
    }

    public List<ActivityListener> getHomeActivityListeners() {
        return new ArrayList<>(homeActivityListeners);
    }

    /** Lifecycle events of the home screen's activity only. */
    public void registerHomeLifecycleListener(LifecycleListener listener) {
        homeLifecycleListeners.add(listener);
    }

    public void unregisterHomeLifecycleListener(LifecycleListener listener) {
        homeLifecycleListeners.remove(listener);
    }

    private void notify(String event, Activity activity, Bundle state) {
        if (event.equals("created") && activity instanceof HomeHost) {
            homeHost = (HomeHost) activity;
        }
        AppContext.getInstance().getEventManager().notifyLifecycle(event, activity, state);
        if (activity == homeHost) {
            for (LifecycleListener l : new ArrayList<>(homeLifecycleListeners)) {
                switch (event) {
                    case "created": l.onCreated(activity, state); break;
                    case "started": l.onStarted(activity); break;
                    case "resumed": l.onResumed(activity); break;
                    case "paused": l.onPaused(activity); break;
                    case "stopped": l.onStopped(activity); break;
                    default: l.onDestroyed(activity); break;
                }
            }
            if (event.equals("destroyed")) {
                homeHost = null;
            }
        }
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
