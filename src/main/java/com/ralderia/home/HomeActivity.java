package com.ralderia.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralderia.app.AppActivityManager;
import com.ralderia.app.AppContext;
import com.ralderia.app.listener.ActivityListener;
import com.ralderia.app.listener.LifecycleListener;
import com.ralderia.event.UiEventListener;
import com.ralderia.permission.PermissionHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen, the program's launcher: a toolbar row and a content area that show the active
 * home module, and a tab bar with one tab per module that has content. The modules register with
 * the app's frame (AppContext.getMainFrame()) when the program loads them; this screen loads their
 * views when it is created and shows the first one. When it starts without the storage permissions,
 * it asks the system for them once.
 */
public class HomeActivity extends FragmentActivity implements HomeHost, HomeNavigator {
    private LinearLayout rootView;
    private FrameLayout toolbarContainer;
    private FrameLayout contentContainer;
    private LinearLayout tabBar;
    private HomeModule activeModule;
    private UiEventListener uiListener;
    private boolean visible;
    private final List<String> hiddenModules = new ArrayList<>();
    private final List<ActivityListener> toolbarItems = new ArrayList<>();
    private final List<LifecycleListener> contentItems = new ArrayList<>();

    private AppActivityManager frame() {
        return AppContext.getInstance().getMainFrame();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = new LinearLayout(this);
        rootView.setOrientation(LinearLayout.VERTICAL);
        toolbarContainer = new FrameLayout(this);
        contentContainer = new FrameLayout(this);
        tabBar = new LinearLayout(this);
        rootView.addView(toolbarContainer, new LinearLayout.LayoutParams(-1, -2));
        rootView.addView(contentContainer, new LinearLayout.LayoutParams(-1, 0, 1));
        rootView.addView(tabBar, new LinearLayout.LayoutParams(-1, -2));
        setContentView(rootView);
        for (HomeModule module : frame().getHomeModules()) {
            module.loadHomeModule(this);
        }
        onReady();
        getContentItems().onCreated(this, savedInstanceState);
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] missing = PermissionHelper.getMissingPermissions(this);
            if (missing.length > 0) {
                requestPermissions(missing, 1);
            }
        }
    }

    /** Shows the first module that has content, and the tabs. */
    @Override
    public void onReady() {
        refresh();
        for (HomeModule module : frame().getHomeModules()) {
            if (module.getContentView(this) != null) {
                setActiveModule(module);
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        getContentItems().onResumed(this);
    }

    @Override
    protected void onPause() {
        visible = false;
        getContentItems().onPaused(this);
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        getContentItems().onStarted(this);
    }

    @Override
    protected void onStop() {
        getContentItems().onStopped(this);
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        getContentItems().onRestarted(this);
    }

    @Override
    protected void onDestroy() {
        getContentItems().onDestroyed(this);
        for (HomeModule module : frame().getHomeModules()) {
            module.onWillDestroy();
            module.unloadHomeModule(this);
        }
        super.onDestroy();
    }

    @Override
    public FragmentActivity getActivity() {
        return this;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public HomeNavigator getHomeNavigator() {
        return this;
    }

    @Override
    public void setUiListener(UiEventListener uiListener) {
        this.uiListener = uiListener;
    }

    @Override
    public boolean addToolbarItem(ActivityListener item) {
        return toolbarItems.add(item);
    }

    @Override
    public boolean removeToolbarItem(ActivityListener item) {
        return toolbarItems.remove(item);
    }

    @Override
    public boolean addContentItem(LifecycleListener item) {
        return contentItems.add(item);
    }

    @Override
    public boolean removeContentItem(LifecycleListener item) {
        return contentItems.remove(item);
    }

    @Override
    public boolean addModule(HomeModule module) {
        return frame().registerHomeModule(module);
    }

    @Override
    public boolean removeModule(HomeModule module) {
        return frame().unregisterHomeModule(module);
    }

    @Override
    public boolean hasModule(String name) {
        for (HomeModule module : frame().getHomeModules()) {
            if (module.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** Shows or hides the module's tab. */
    @Override
    public boolean setModuleFlag(String name, boolean show) {
        if (!hasModule(name)) {
            return false;
        }
        hiddenModules.remove(name);
        if (!show) {
            hiddenModules.add(name);
        }
        refresh();
        return true;
    }

    /** Puts the module's toolbar and content on the screen; the one shown before is deactivated. */
    @Override
    public void setActiveModule(HomeModule module) {
        if (activeModule != null && activeModule != module) {
            activeModule.onDeactivated();
        }
        activeModule = module;
        place(toolbarContainer, module == null ? null : module.getTopToolbar(this));
        place(contentContainer, module == null ? null : module.getContentView(this));
        if (module != null) {
            module.onActivated();
        }
    }

    private void place(ViewGroup container, View view) {
        container.removeAllViews();
        if (view != null) {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            container.addView(view, new FrameLayout.LayoutParams(-1, -1));
        }
    }

    /** Builds the tabs again from the registered modules. */
    @Override
    public void refresh() {
        tabBar.removeAllViews();
        for (final HomeModule module : frame().getHomeModules()) {
            if (hiddenModules.contains(module.getName()) || module.getContentView(this) == null) {
                continue;
            }
            Button tab = new Button(this);
            tab.setText(module.getName());
            tab.setTag(module.getTag());
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setActiveModule(module);
                }
            });
            tabBar.addView(tab, new LinearLayout.LayoutParams(0, -2, 1));
        }
    }

    @Override
    public HomeModule getActiveModule() {
        return activeModule;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    /** One listener that hands each lifecycle event to every content item. */
    @Override
    public LifecycleListener getContentItems() {
        return new LifecycleListener() {
            @Override
            public void onCreated(Activity activity, Bundle savedInstanceState) {
                for (LifecycleListener l : new ArrayList<>(contentItems)) l.onCreated(activity, savedInstanceState);
            }

            @Override
            public void onStarted(Activity activity) {
                for (LifecycleListener l : new ArrayList<>(contentItems)) l.onStarted(activity);
            }

            @Override
            public void onResumed(Activity activity) {
                for (LifecycleListener l : new ArrayList<>(contentItems)) l.onResumed(activity);
            }

            @Override
            public void onPaused(Activity activity) {
                for (LifecycleListener l : new ArrayList<>(contentItems)) l.onPaused(activity);
            }

            @Override
            public void onStopped(Activity activity) {
                for (LifecycleListener l : new ArrayList<>(contentItems)) l.onStopped(activity);
            }

            @Override
            public void onDestroyed(Activity activity) {
                for (LifecycleListener l : new ArrayList<>(contentItems)) l.onDestroyed(activity);
            }

            @Override
            public void onRestarted(Activity activity) {
                for (LifecycleListener l : new ArrayList<>(contentItems)) l.onRestarted(activity);
            }
        };
    }

    /** The toolbar items, then the modules' activity listeners (registered with the frame). */
    private List<ActivityListener> activityListeners() {
        List<ActivityListener> all = new ArrayList<>();
        all.add(getToolbarItems());
        all.addAll(frame().getHomeActivityListeners());
        return all;
    }

    /** One listener that hands each activity event to the toolbar items (a key to the first that takes it). */
    @Override
    public ActivityListener getToolbarItems() {
        return new ActivityListener() {
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                for (ActivityListener l : new ArrayList<>(toolbarItems)) l.onActivityResult(activity, requestCode, resultCode, data);
            }

            @Override
            public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
                for (ActivityListener l : new ArrayList<>(toolbarItems)) {
                    if (l.onKeyDown(activity, keyCode, event)) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onConfigurationChanged(Activity activity, Configuration newConfig) {
                for (ActivityListener l : new ArrayList<>(toolbarItems)) l.onConfigurationChanged(activity, newConfig);
            }

            @Override
            public void onLanguageChanged(Activity activity) {
                for (ActivityListener l : new ArrayList<>(toolbarItems)) l.onLanguageChanged(activity);
            }

            @Override
            public boolean onPrepareOptionsMenu(Activity activity) {
                for (ActivityListener l : new ArrayList<>(toolbarItems)) {
                    if (!l.onPrepareOptionsMenu(activity)) {
                        return false;
                    }
                }
                return true;
            }

            @Override
            public void onUserInteraction(Activity activity) {
                for (ActivityListener l : new ArrayList<>(toolbarItems)) l.onUserInteraction(activity);
            }

            @Override
            public void onKeyboardChange(boolean visible, int height) {
                for (ActivityListener l : new ArrayList<>(toolbarItems)) l.onKeyboardChange(visible, height);
            }
        };
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        for (ActivityListener l : activityListeners()) {
            if (l.onKeyDown(this, keyCode, event)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (ActivityListener l : activityListeners()) {
            l.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        for (ActivityListener l : activityListeners()) {
            l.onConfigurationChanged(this, newConfig);
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        for (ActivityListener l : activityListeners()) {
            l.onUserInteraction(this);
        }
    }

    // ---- HomeNavigator: the frame around the modules ----

    @Override
    public void showTabBar() {
        tabBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideTabBar() {
        tabBar.setVisibility(View.GONE);
    }

    @Override
    public void setTabBarEnabled(boolean enabled) {
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            tabBar.getChildAt(i).setEnabled(enabled);
        }
    }

    @Override
    public void openNavigation() {
        showTabBar();
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public void showToolbar() {
        toolbarContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideToolbar() {
        toolbarContainer.setVisibility(View.GONE);
    }
}
