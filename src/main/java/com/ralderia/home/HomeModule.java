package com.ralderia.home;

import android.content.Context;
import android.view.View;

/**
 * A part of the home screen: its top toolbar and its content, which the home screen shows while
 * the module is the active one.
 */
public interface HomeModule {
    String getName();

    String getTag();

    View getTopToolbar(Context context);

    View getContentView(Context context);

    /** True when the module has news to flag on its tab. */
    boolean isNewVersion();

    /** Called once the home screen's activity exists, before the module is first shown. */
    void loadHomeModule(Context context);

    void unloadHomeModule(Context context);

    void onActivated();

    void onDeactivated();

    /** Asked before the home screen goes away; true keeps it. */
    boolean onWillDestroy();
}
