package com.ralderia.home;

import android.view.View;

/**
 * The home screen's frame around the modules: the tab bar that switches between them and the top
 * toolbar row.
 */
public interface HomeNavigator {
    void showTabBar();

    void hideTabBar();

    /** A disabled tab bar ignores taps (while a module is in an edit or search state). */
    void setTabBarEnabled(boolean enabled);

    /** Shows the list of modules to switch to. */
    void openNavigation();

    View getRootView();

    void showToolbar();

    void hideToolbar();
}
