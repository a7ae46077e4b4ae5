package com.ralderia.app;

import android.app.Application;

/** The Application: creates AppContext and loads the modules of the program. */
public class AppMain extends Application {
    public static AppMain instance;

    /** Set again when the app is back in front, read by the ad list to reload its ad. */
    public boolean initialized;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        org.xutils.x.Ext.init(this);
        AppContext app = AppContext.init(this);
        registerActivityLifecycleCallbacks(app.getActivityManager());
        app.loadModules();
        initialized = true;
    }
}
