package com.ralderia.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The program's one service locator: each accessor returns the project's real object. */
public class AppContext {
    private static AppContext instance;

    private final Context context;
    private final Map<String, AppModule> modules = new LinkedHashMap<>();

    private AppContext(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    static AppContext init(Context context) {
        instance = new AppContext(context);
        return instance;
    }

    public static AppContext getInstance() {
        return instance;
    }

    /** The modules that the Application loads at start. */
    private List<AppModule> createModules() {
        return new ArrayList<>();
    }

    void loadModules() {
        for (AppModule module : createModules()) {
            registerModule(module);
        }
    }

    /** Adds a module under its name and loads it. */
    public boolean registerModule(AppModule module) {
        if (module == null || modules.containsKey(module.getName())) {
            return false;
        }
        modules.put(module.getName(), module);
        return module.loadModule();
    }

    public void unregisterModule(AppModule module) {
        if (module != null && modules.remove(module.getName()) != null) {
            module.unloadModule();
        }
    }

    public AppModule getModule(String name) {
        return modules.get(name);
    }

    public AppModule getModuleByName(String name) {
        return getModule(name);
    }

    public List<AppModule> getModules() {
        return new ArrayList<>(modules.values());
    }

    public Context getContext() {
        return context;
    }

    public Context getApplicationContext() {
        return context;
    }
}
